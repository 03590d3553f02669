/*
 * Specializes AudioService for short soundboard clips. onStartCommand maps action strings to the
 * inherited play, pause, skip, stop, rewind and URL controls. Track, buffering, pause, stop and
 * progress callbacks are silenced. Audio focus goes through audioFocusHelper: on API 26+ it uses
 * one cached AudioFocusRequest, and older versions use the music stream type. A receiver
 * registered in onCreate and unregistered in onDestroy turns becoming-noisy broadcasts into a
 * pause.
 */
package com.mivorio.dev905094.app1036326;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final void play(Intent intent) {
        if(playState == PlayState.Playing && player != null &&
                player.supports(MediaCapabilities.Capability.SEEK_TO))
            player.seekTo(0);
        super.play(intent);
    }

    @Override
    final int getPlaybackType() {
        return 2;
    }

    @Override
    protected final void onTrackChanged(String title) {
        // Ignore track change
    }

    @Override
    protected final void onBufferingStarted() {
        // Ignore buffering started
    }

    @Override
    protected final void onBufferingEnded() {
        // Ignore buffering ended
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    protected final void onPlaybackPaused() {
        // Ignore pausing
    }

    @Override
    protected final void onPlaybackStopped() {
        // Ignore stopping
    }

    @Override
    protected final void onPlaybackProgress(String url, long currentPosition) {
        // Ignore progress updates

    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev905094.app1036326.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev905094.app1036326.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev905094.app1036326.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev905094.app1036326.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev905094.app1036326.soundboard.action.REWIND";
    }

    /**
     * Built once and cached, so the same request object is passed to both requestAudioFocus and
     * abandonAudioFocus.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    final AudioFocusRequest getAudioFocusRequest() {
        if(focusRequest==null) {
            // Requests full focus, accepts a delayed grant, and asks to be told about ducking
            // instead of being ducked automatically. Focus changes go to audioFocusHelper.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(audioFocus != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestAudioFocus(getAudioFocusRequest())) {
                audioFocus = FocusState.Focused;
            }
        } else {
            if(audioFocus != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
                audioFocus = FocusState.Focused;
            }
        }
    }

    @Override
    final void releaseFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(audioFocus == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonAudioFocus(getAudioFocusRequest())) {
                audioFocus = FocusState.NoFocus;
            }
        } else {
            if(audioFocus == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonAudioFocus()) {
                audioFocus = FocusState.NoFocus;
            }
        }
    }

    /**
     * When output is about to become noisy, for example when headphones are unplugged, this builds
     * a pause intent with an ignore-if-stopped extra and feeds it straight into onStartCommand,
     * without going through startService.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pause = new Intent(getPauseAction(), null, context, AudioService.class);
                pause.putExtra("com.mivorio.dev905094.app1036326.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pause, 0, 0);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered on the application context, and any registration failure is swallowed so that
        // service creation still completes.
        try {
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Failures are swallowed, including the IllegalArgumentException thrown when the
            // receiver was never registered.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and unrecognized actions are ignored.
        if(intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev905094.app1036326.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if("com.mivorio.dev905094.app1036326.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if("com.mivorio.dev905094.app1036326.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if("com.mivorio.dev905094.app1036326.soundboard.action.STOP".equals(action)) {
                stop();
            } else if("com.mivorio.dev905094.app1036326.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if("com.mivorio.dev905094.app1036326.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev905094.app1036326.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev905094.app1036326.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the system kills the service, it is not recreated unless new start intents arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlayState(PlayState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

}
