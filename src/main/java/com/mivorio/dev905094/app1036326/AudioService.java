/*
 * Runs playback of a playlist as a started and bound service. Start intents reach onStartCommand,
 * which routes them to play, pause, stop, skip, previous or rewind. Each track goes through
 * playCurrent and prepare into a fresh Player, whose prepared, completion, error and info
 * callbacks move the state between Stopped, Preparing, Playing and Paused. Every state, track,
 * text, position and error change goes out by local broadcast, and the foreground notification
 * follows the text. A play for a playlist the service doesn't hold keeps its index and title,
 * sends the load intent, and finishes when onPlaylistLoaded posts the matching list to the
 * service's main-thread handler.
 */
package com.mivorio.dev905094.app1036326;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a playlist through a MediaPlayer: asset tracks of the playlist's folder, local files,
 * remote files and live streams. The screens bind to it and send it their commands as start
 * intents; it reports its state, track, text, position and errors by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    /**
     * Preparing covers both a player being prepared and a wait for a playlist load. isPrepared
     * counts only Playing and Paused, so position and duration read -1 while Preparing or Stopped.
     */
    public enum PlayState { Stopped, Preparing, Playing, Paused }

    /**
     * Focused only after a request was granted. requestFocus skips asking when already Focused,
     * and releaseFocus returns to NoFocus only when the abandon call is granted.
     */
    enum FocusState { NoFocus, Focused }

    /** What a player can do with what it plays: a live stream can't seek. */
    interface MediaCapabilities {
        enum Capability { SEEK_TO }

        boolean supports(Capability capability);
    }

    /**
     * A MediaPlayer that carries whether its source can seek. prepare sets seekable to false for
     * live-stream tracks, and supports returns that flag whatever capability is asked.
     */
    static class Player extends MediaPlayer implements MediaCapabilities {
        boolean seekable;

        @Override
        public boolean supports(Capability capability) {
            return seekable;
        }
    }

    /** Requests and abandons audio focus, and pauses or resumes playback as focus comes and goes. */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * The helper is created in onCreate, after the service has its context, so
         * getSystemService is usable in this initializer.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /**
         * Used from API 26 on. The request carries this helper as its listener (see
         * getAudioFocusRequest), and abandoning must pass that same request object.
         */
        @TargetApi(Build.VERSION_CODES.O)
        boolean requestAudioFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The pre-API-26 form registers this helper itself as the focus listener for the stream.
         */
        boolean requestAudioFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @TargetApi(Build.VERSION_CODES.O)
        boolean abandonAudioFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonAudioFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any change other than a gain counts as a loss, including transient and duck losses.
            // playIfPaused acts only from Paused, so a gain while stopped or playing changes
            // nothing but the focus state.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                audioFocus = FocusState.Focused;
                if (autoResume) {
                    playIfPaused(null);
                }
            } else {
                audioFocus = FocusState.NoFocus;
                // A lasting loss is a pause like the user's; a passing one resumes on the gain.
                pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }

    /**
     * Every extra, broadcast and action name shares this prefix; for example, the state extra is
     * PREFIX + "extra.STATE". Senders and receivers must use these same constants to match.
     */
    private static final String PREFIX = "com.mivorio.dev905094.app1036326.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Command actions are this string plus a verb; for example, getPlayAction gives ACTION +
     * "PLAY". onStartCommand compares each intent's action against them.
     */
    private static final String ACTION = PREFIX + "audio.action.";

    /** The running services, which a playlist manager's load may complete a waiting play for. */
    private static final List<AudioService> services = new CopyOnWriteArrayList<>();

    PlayState playState = PlayState.Stopped;
    /**
     * Null while stopped or while waiting for a playlist. prepare replaces it for each track and
     * releasePlayer releases it.
     */
    Player player;
    AudioFocusHelper audioFocusHelper;
    FocusState audioFocus = FocusState.NoFocus;
    /** Errors since a screen last cleared it; when every track has failed, playback stops. */
    public int errorCount;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The source handed to the player for a non-asset track, which may be a cached local path. It
     * is null for assets.
     */
    private String currentUrl;
    /**
     * Set when playback paused for a passing focus loss, or when a start found no focus; a later
     * focus gain then resumes through playIfPaused. A user pause clears it.
     */
    private boolean autoResume;
    /**
     * True between the player's buffering-start and buffering-end infos. While set, the
     * now-playing text shows the buffering label instead of the plain title.
     */
    private boolean buffering;
    /**
     * Taken from each start intent's extra, keeping the last value when the extra is missing.
     * Every state broadcast echoes it.
     */
    private int playerType;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Main-looper handler. The progress ticks and the playlist-loaded callbacks from worker
     * threads run on it.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;

    // A play that waits for its playlist to be loaded by the playlist's manager
    private String waitingPlaylistId;
    /**
     * The index and title mean something only while waitingPlaylistId is non-null. endWait clears
     * the id but leaves these two.
     */
    private int waitingTrackIndex;
    private String waitingTitle;
    /**
     * Registered only during a wait, for the manager's not-loaded and error broadcasts. endWait
     * unregisters it.
     */
    private BroadcastReceiver notLoadedReceiver;

    /**
     * Ticks once a second while Playing: each run broadcasts the position and reposts itself, and
     * the first run outside Playing ends the chain. startPlayback and releasePlayer remove pending
     * runs, so a restart doesn't double the ticks.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playState == PlayState.Playing) {
                onPlaybackProgress(currentUrl, getCurrentPosition());
                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /** Called by a playlist manager's worker thread when it has loaded a playlist. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Every running service gets the list. playWaiting checks the id, so services not waiting
        // for this list ignore it. Posting moves the work from the manager's worker thread to the
        // main thread.
        for (final AudioService service : services) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playWaiting(loaded);
                }
            });
        }
    }

    /**
     * Called with the playlist that its manager has just expanded; a play that waits for that list
     * goes on with it.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper, so work posted from onPlaylistLoaded runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper();
        // Joins the registry that onPlaylistLoaded walks. onDestroy leaves it before stopping.
        services.add(this);
    }

    @Override
    public void onDestroy() {
        services.remove(this);
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. With START_NOT_STICKY, the system doesn't recreate the service
        // after a kill unless start intents are pending.
        if (intent != null) {
            String action = intent.getAction();
            // Read before dispatch, so the state broadcasts that this command triggers already
            // carry the new type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                // The pause is skipped only when the service is stopped and the intent asks to
                // ignore it. A plain pause while stopped still clears auto-resume and releases
                // focus.
                if (!(isStopped() && intent.getBooleanExtra(PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED", false))) {
                    pause(true);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return Service.START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    int getPlaybackType() {
        return playerType;
    }

    /**
     * A fixed id, so every updateNotification replaces the same foreground notification.
     */
    int getNotificationId() {
        return 2;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the player or the current item.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlayState getPlaybackState() {
        return playState;
    }

    /**
     * Broadcasts on every call, even when the state doesn't change, with the state's enum name and
     * the player type.
     */
    void setPlayState(PlayState state) {
        playState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getPlaybackType());
        broadcast(intent);
    }

    public boolean isPrepared() {
        return (playState == PlayState.Playing) || (playState == PlayState.Paused);
    }

    public boolean isPlaying() {
        return playState == PlayState.Playing;
    }

    public boolean isPaused() {
        return playState == PlayState.Paused;
    }

    public boolean isStopped() {
        return playState == PlayState.Stopped;
    }

    /** Whether what plays comes over the network. */
    public boolean isStreaming() {
        // An http or https source counts as streaming. A "file:" URI, a bare path or an asset
        // (null URL) doesn't, and neither does a track played from its cached local path.
        return (currentUrl != null) && currentUrl.contains("://") && !currentUrl.startsWith("file:");
    }

    /** In milliseconds; -1 before the track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Reads -1 unless Playing or Paused, as getDuration does.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        // Ignored before preparation and for live streams, whose player isn't seekable.
        if (isPrepared() && player.supports(MediaCapabilities.Capability.SEEK_TO)) {
            player.seekTo(millis);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Falls back step by step: from the item's title, to the waiting title during a playlist load,
     * to the URL (as for playUrl), and then to an empty string.
     */
    String getCurrentTitle() {
        if (currentItem != null) {
            return currentItem.title;
        }
        return (waitingPlaylistId != null) ? waitingTitle : (currentUrl != null) ? currentUrl : "";
    }

    public String getNowPlayingText() {
        // While buffering, a track titled "Song" reads "Song (" + buffering label + ")".
        return buffering ? labelled(R.string.audio_notification_buffering) : getCurrentTitle();
    }

    /** The title with a state label, as in "Title (paused)". */
    private String labelled(int labelRes) {
        return getCurrentTitle() + " (" + getString(labelRes) + ")";
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist this reads OFF and setRepeatMode does nothing. The mode lives on the
        // playlist, so each new playlist brings its own.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the intent's track of the playlist. A track that is already on plays on (resuming if
     * paused). A play for a playlist the service doesn't hold has that playlist loaded first
     * through the intent's load intent.
     */
    void play(Intent intent) {
        // Defaults to the playlist's current index, or to 0 without a playlist.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The service waits only when both the id and the load intent are given and the held
        // playlist differs. A play for the held list, or one with no load intent, goes on with the
        // current playlist.
        if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            return;
        }
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.audio_error_no_track));
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Set before playCurrent, which reads its item from the playlist's current index.
        playlist.setCurrentIndex(index);
        // If the track is the same as AudioItem.areSame decides and the service isn't stopped, the
        // player is kept and only resumes if paused. Otherwise a fresh player starts the track
        // from the beginning.
        if (!isStopped() && AudioItem.areSame(item, currentItem)) {
            playIfPaused(intent);
        } else {
            playCurrent();
        }
    }

    /**
     * Records the wanted track, drops the current player, and shows a Preparing state with the
     * waiting title. It then sends the load intent, and playWaiting finishes the play when a list
     * with the same id arrives.
     */
    private void waitForPlaylist(String playlistId, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        waitingPlaylistId = playlistId;
        waitingTrackIndex = index;
        waitingTitle = (title != null) ? title : "";
        // A receiver already registered is kept, so repeated plays during a wait don't register
        // twice.
        if ((managerPrefix != null) && (notLoadedReceiver == null)) {
            // A list the manager can't load ends the wait with an error.
            notLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Acts only while a wait is still on.
                    if (waitingPlaylistId != null) {
                        stop();
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            broadcastManager.registerReceiver(notLoadedReceiver, filter);
        }
        // Released before the load, so the old track stops while the list loads.
        releasePlayer();
        currentItem = null;
        setPlayState(PlayState.Preparing);
        updateNotification(getCurrentTitle());
        try {
            // A cancelled load intent ends the wait through stop, which also unregisters the
            // receiver.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stop();
        }
    }

    private void playWaiting(Playlist loaded) {
        // Ignores any list other than the one waited for, and every list when no wait is on, since
        // equals(null) is false.
        if ((loaded != null) && loaded.id.equals(waitingPlaylistId)) {
            // The wait is cleared first, so a second delivery of the same list no longer matches.
            endWait();
            playlist = loaded;
            if (playlist.isValidIndex(waitingTrackIndex)) {
                playlist.setCurrentIndex(waitingTrackIndex);
                playCurrent();
            } else {
                stop();
                broadcastError(getString(R.string.audio_error_no_track));
            }
        }
    }

    private void endWait() {
        waitingPlaylistId = null;
        if (notLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(notLoadedReceiver);
            notLoadedReceiver = null;
        }
    }

    /**
     * Prepares the playlist's current track: an asset of its folder, a local file, or a URL; a
     * remote file that the offline cache holds in full plays from its local copy.
     */
    private void playCurrent() {
        // Every caller first checks the index, with isValidIndex or a next/previous result other
        // than -1, so the playlist and its current item are set here.
        AudioItem item = playlist.getCurrentItem();
        String folder = playlist.folder;
        String source = item.uri;
        // A null map skips the cache lookup, and the source stays the item's URI.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // For example, an asset "a.mp3" in folder "music" opens as "music/a.mp3". An asset whose
        // URI starts with "/", or whose folder is empty, goes on to the cache test instead.
        if (item.isAsset() && !source.startsWith("/") && (folder != null) && (folder.length() > 0)) {
            source = folder + "/" + source;
        } else if ((cache != null) && cache.getCacheItem(source).complete && new File(cache.getFilePath(source)).exists()) {
            source = cache.getFilePath(source);
        }
        // The asset flag repeats the first test without the folder check, so an asset with no
        // folder opens by its bare name. Seeking is off for live-stream track types.
        prepare(item, source, item.isAsset() && !item.uri.startsWith("/"), !item.trackType.isLiveStream());
    }

    /** Plays the URL in the intent's data, outside any playlist. */
    void playUrl(Intent intent) {
        // Without a data URI nothing happens. There is no item here, so an error stops playback
        // instead of advancing.
        if (intent.getDataString() != null) {
            prepare(null, intent.getDataString(), false, true);
        }
    }

    /**
     * Gives each track a fresh Player. It drops any wait and the old player, records the item and
     * URL, clears buffering, and makes this service every listener. It then announces Preparing
     * and the track, opens the source, and prepares asynchronously; onPrepared goes on from there.
     */
    private void prepare(AudioItem item, String source, boolean asset, boolean seekable) {
        endWait();
        releasePlayer();
        currentItem = item;
        // Assets keep no URL, so isStreaming is false and the title can't fall back to an asset
        // path.
        currentUrl = asset ? null : source;
        buffering = false;
        player = new Player();
        player.seekable = seekable;
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        // Audio attributes exist from API 21. Older systems set the music stream instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // The state, track and notification go out before the source opens. A failure while
        // opening then reaches onError after the screens already know the track.
        setPlayState(PlayState.Preparing);
        onTrackChanged(getCurrentTitle());
        updateNotification(getCurrentTitle());
        try {
            if (asset) {
                // The asset is opened as a descriptor with its offset and length inside the
                // package.
                AssetFileDescriptor afd = getAssets().openFd(source);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(source);
            }
            // Asynchronous: the player reports back through onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Open failures take the same path as player errors: count, broadcast, then advance or
            // stop.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    AudioAttributes getAudioAttributes() {
        // Media usage and music content. The player and the focus request share these attributes.
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state becomes Playing before focus is asked for. startPlayback turns it to Paused if
        // focus is refused.
        setPlayState(PlayState.Playing);
        updateNotification(labelled(R.string.audio_notification_playing));
        startPlayback();
    }

    /** Starts the prepared player once audio focus is held; without it, it waits paused. */
    void startPlayback() {
        requestFocus();
        // With a null helper, playback starts without focus.
        if ((audioFocus == FocusState.Focused) || (audioFocusHelper == null)) {
            player.start();
            handler.removeCallbacks(progressUpdater);
            // Removing first keeps a single progress chain when playback restarts.
            handler.post(progressUpdater);
        } else {
            // With autoResume set, a later focus gain starts playback through playIfPaused.
            autoResume = true;
            setPlayState(PlayState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track advances with reason AUTOMATIC; skips and errors use MANUAL.
        advance(Playlist.AdvanceReason.AUTOMATIC);
    }

    /** Counts the error and goes on with the next track, unless every track has failed. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The count only grows here; screens reset the public field. For example, with a
        // three-track playlist the first two errors advance, and the third stops because 3 isn't
        // below 3. Returning true tells MediaPlayer the error is handled, so onCompletion isn't
        // called as well.
        errorCount++;
        broadcastError(getString(R.string.audio_error_playing, getCurrentTitle()));
        if ((currentItem != null) && (playlist != null) && (errorCount < playlist.size())) {
            advance(Playlist.AdvanceReason.MANUAL);
        } else {
            stop();
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            onBufferingStarted();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            onBufferingEnded();
        }
        // Returns false, so the info is only observed here.
        return false;
    }

    /** Plays the next track as the repeat and shuffle modes give it; past the end it stops. */
    private void advance(Playlist.AdvanceReason reason) {
        // A -1 from next ends playback, and stop then ends the started service.
        if ((playlist != null) && (playlist.next(reason) != -1)) {
            playCurrent();
        } else {
            stop();
        }
    }

    void skip() {
        advance(Playlist.AdvanceReason.MANUAL);
    }

    void previous() {
        // When previous returns -1, playback goes on unchanged; advance stops in that case
        // instead.
        if ((playlist != null) && (playlist.previous() != -1)) {
            playCurrent();
        }
    }

    void rewind() {
        // Seeks to 0, which is ignored for unprepared or live players.
        seekTo(0);
    }

    /**
     * Pauses playback. A pause the user asks for ends any auto-resume and gives up audio focus;
     * one for a passing loss of focus resumes when focus comes back.
     */
    void pause(boolean byUser) {
        // For example, a transient loss while Playing pauses with autoResume true, and a user
        // pause leaves it false. A user pause while Paused or Stopped still clears auto-resume and
        // gives up focus, so a later gain won't restart playback.
        if (byUser) {
            autoResume = false;
        }
        if (playState == PlayState.Playing) {
            player.pause();
            autoResume = !byUser;
            setPlayState(PlayState.Paused);
            onPlaybackPaused();
        }
        if (byUser) {
            releaseFocus();
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /**
     * The intent isn't read. The state is set to Playing first, so startPlayback can put it back
     * to Paused when there is no focus.
     */
    void playIfPaused(Intent intent) {
        if (isPaused()) {
            setPlayState(PlayState.Playing);
            updateNotification(labelled(R.string.audio_notification_playing));
            startPlayback();
        }
    }

    void stop() {
        // The wait and the player go first, then focus and the foreground notification. The
        // Stopped broadcast and the empty text go out only on a real change. stopSelf ends the
        // started service, though a bound screen keeps it alive.
        endWait();
        releasePlayer();
        releaseFocus();
        autoResume = false;
        buffering = false;
        // true also removes the notification.
        stopForeground(true);
        if (!isStopped()) {
            setPlayState(PlayState.Stopped);
            onPlaybackStopped();
        }
        stopSelf();
    }

    private void releasePlayer() {
        // Pending ticks are dropped before the player goes, so no tick runs against the released
        // player.
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused, because abandoning on API 26+ needs the same request that was
        // granted.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestFocus() {
        // Asks only when not already Focused. A refused request leaves NoFocus, which
        // startPlayback turns into a paused wait.
        if ((audioFocus != FocusState.Focused) && (audioFocusHelper != null) && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? audioFocusHelper.requestAudioFocus(getAudioFocusRequest()) : audioFocusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC))) {
            audioFocus = FocusState.Focused;
        }
    }

    void releaseFocus() {
        // If the abandon isn't granted, the state stays Focused.
        if ((audioFocus == FocusState.Focused) && (audioFocusHelper != null) && ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? audioFocusHelper.abandonAudioFocus(getAudioFocusRequest()) : audioFocusHelper.abandonAudioFocus())) {
            audioFocus = FocusState.NoFocus;
        }
    }

    /** Shows the text in the service's ongoing notification, which keeps it in the foreground. */
    void updateNotification(String text) {
        // The builder, and on API 26+ the low-importance channel, are set up once. Later calls
        // only change the text.
        if (notificationBuilder == null) {
            String channel = "audio";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(channel, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
            notificationBuilder = new NotificationCompat.Builder(this, channel)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getString(R.string.app_name))
                    .setOngoing(true);
        }
        // Each call reposts the foreground notification under the same id, replacing its text.
        startForeground(getNotificationId(), notificationBuilder.setContentText(text).build());
    }

    protected void onTrackChanged(String title) {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        // -1 without a playlist, as after playUrl.
        intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : -1);
        broadcast(intent);
        broadcastNowPlayingText(title);
    }

    protected void onBufferingStarted() {
        buffering = true;
        broadcastNowPlayingText(getNowPlayingText());
    }

    protected void onBufferingEnded() {
        buffering = false;
        broadcastNowPlayingText(getNowPlayingText());
    }

    protected void onPlaybackPaused() {
        updateNotification(labelled(R.string.audio_notification_paused));
    }

    /** An empty text tells the screens that no track is on. */
    protected void onPlaybackStopped() {
        broadcastNowPlayingText("");
    }

    protected void onPlaybackProgress(String url, long currentPosition) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Ticks run only while Playing, so the position here is the prepared player's, in
        // milliseconds.
        intent.putExtra(EXTRA_SEEK_POSITION, (int) currentPosition);
        broadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // An intent matches only filters that list each of its categories, so receivers' filters
        // must include the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
