/*
 * Exercises AudioService and SoundboardService under Robolectric: each test builds a service,
 * gives it the Audio596226 playlist, delivers action intents through startCommand and then idles
 * the main looper, so posted work and local broadcasts finish before the assertions run. A
 * receiver registered in setUp records state broadcasts and error broadcasts in two lists, and
 * tests compare these against exact expected sequences. ShadowMediaPlayer reports a 5000 ms
 * duration for every source, and the duration and position checks depend on that. The tests cover
 * track choice, repeat-mode wrapping, pause and stop, skipping a failing track, playing a cached
 * copy, restarting a soundboard clip and waiting for a playlist that another service loads.
 */
package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Shared by the receiver registration and the playlist helper, so broadcasts and resources
     * both go through the Robolectric application.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order and compared as whole lists, so one broadcast too many or too few
     * fails a test. JUnit makes a new instance for each test, so each test starts with empty
     * lists.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        // MediaInfo takes the duration and then the preparation delay, so every source lasts 5000
        // ms and prepares with no simulated wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // Filter matching requires every category on a broadcast to be present in the filter, so
        // adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Error broadcasts supply only their message and every other matched action
                // supplies its state name, which keeps the two lists separate.
                if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                } else {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);
    }

    /** Audio596226's tracks: two assets, a remote file and a live stream. */
    static Playlist playlist(Context context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = "Audio596226/playlist_1036326_905094_596226";
        // The four arrays run in parallel, one entry per track. The tests below rely on index 0
        // being Soft Bell, 1 Wood Block, 2 the remote file and 3 Live Radio.
        return builder.fromResources(context, R.array.Audio596226_track_files, R.array.Audio596226_track_titles,
                R.array.Audio596226_track_descriptions, R.array.Audio596226_track_types).build();
    }

    /**
     * create() runs onCreate before the playlist exists; setPlaylist then hands over the list
     * directly, so no load intent is needed.
     */
    private <S extends AudioService> ServiceController<S> service(Class<S> type) {
        ServiceController<S> controller = Robolectric.buildService(type).create();
        controller.get().setPlaylist(playlist(context));
        return controller;
    }

    private void send(ServiceController<? extends AudioService> controller, Intent intent) {
        // startCommand passes zero flags and start id 0. The idle that follows runs the queued
        // preparation callbacks and broadcast deliveries, so the state is settled when the caller
        // asserts.
        controller.withIntent(intent).startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(ServiceController<? extends AudioService> controller, String action, int track) {
        // This overload always attaches a track index, so callers pass 0 for actions such as next,
        // pause or stop.
        send(controller, new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, track));
    }

    @Test
    public void playIntentPlaysTheChosenTrack() {
        ServiceController<AudioService> controller = service(AudioService.class);
        AudioService service = controller.get();
        send(controller, service.getPlayAction(), 1);
        assertEquals("Wood Block", service.getCurrentItem().title);
        assertTrue(shadowOf(service.player).isReallyPlaying());
        assertEquals(5000, service.getDuration());
        // Exactly Preparing then Playing: with zero preparation delay, the prepare finishes within
        // the single idle in send.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        ServiceController<AudioService> controller = service(AudioService.class);
        AudioService service = controller.get();
        // Next from index 3, the last of four tracks, leaves the service stopped under the
        // playlist's initial repeat mode. With ALL_TRACKS the same step wraps to index 0 (Soft
        // Bell), and previous from there wraps back to index 3 (Live Radio).
        send(controller, service.getPlayAction(), 3);
        send(controller, service.getNextAction(), 0);
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Playback is started again at track 3 because the earlier next left the service stopped.
        send(controller, service.getPlayAction(), 3);
        send(controller, service.getNextAction(), 0);
        assertEquals("Soft Bell", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(controller, service.getPreviousAction(), 0);
        assertEquals("Live Radio", service.getCurrentItem().title);
    }

    @Test
    public void pauseResumeAndStop() {
        ServiceController<AudioService> controller = service(AudioService.class);
        AudioService service = controller.get();
        send(controller, service.getPlayAction(), 0);
        send(controller, service.getPauseAction(), 0);
        assertTrue(service.isPaused() && !shadowOf(service.player).isReallyPlaying());
        send(controller, service.getPlayAction(), 0);
        assertTrue(shadowOf(service.player).isReallyPlaying());
        send(controller, service.getStopAction(), 0);
        assertNull(service.player);
        // Resuming from pause adds Playing with no second Preparing, so the existing player is
        // reused rather than prepared again.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void failingTrackIsCountedAndSkipped() {
        // Setting this URL as a data source now throws IOException; it is the remote track at
        // index 2.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8905/audio/remote.wav"), new IOException());
        ServiceController<AudioService> controller = service(AudioService.class);
        AudioService service = controller.get();
        send(controller, service.getPlayAction(), 2);
        // The failure counts once, sends one error broadcast, and playback moves on to index 3,
        // the live stream, which then plays.
        assertEquals(1, service.errorCount);
        assertEquals(1, errors.size());
        assertEquals("Live Radio", service.getCurrentItem().title);
        assertTrue(service.isPlaying() && service.isStreaming());
    }

    @Test
    public void cachedRemoteTrackPlaysFromItsLocalCopy() throws Exception {
        String uri = "http://localhost:8905/audio/remote.wav";
        // An empty file is enough: the cache map marks it complete, and that marking is what makes
        // the service choose the local path over the URL.
        File file = new File(context.getCacheDir(), "remote.wav");
        file.createNewFile();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, file.getPath());
        map.setComplete(uri, true);
        // cacheDir and the cache map are static, so this setup is visible to any service created
        // afterwards.
        AudioCacheMap.cacheDir = file.getParent();
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        ServiceController<AudioService> controller = service(AudioService.class);
        send(controller, controller.get().getPlayAction(), 2);
        // Removed right after the play and before the assertions, so a failing assertion cannot
        // leave the static map installed for other tests.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(controller.get().player).getDataSource());
        assertTrue(controller.get().isPlaying() && !controller.get().isStreaming());
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsTheClip() {
        ServiceController<SoundboardService> controller = service(SoundboardService.class);
        SoundboardService service = controller.get();
        String play = service.getPlayAction();
        send(controller, play, 0);
        // The soundboard's play requests full audio focus, which is read back from the last
        // AudioFocusRequest seen by the shadow AudioManager.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN,
                shadowOf(context.getSystemService(AudioManager.class)).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        // The Player reference is kept so the test can check that a second play reuses it instead
        // of creating a new one.
        AudioService.Player player = service.player;
        // Advancing the looper clock by 2000 ms moves the shadow player's position by the same
        // amount, hence the 2000 below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2000, player.getCurrentPosition());
        // A play while the clip is playing keeps the same Player, seeks it back to 0 and leaves it
        // playing.
        send(controller, play, 0);
        assertSame(player, service.player);
        assertEquals(0, player.getCurrentPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThroughItsManager() throws Exception {
        Playlist saved = playlist(context);
        new Playlist.PlaylistLoader(saved).write(context, "Audio596226_playlist.json");
        // Unlike service(), no playlist is set here, so the play request below must obtain one
        // through the load intent.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        Intent load = Audio596226_PlaylistManager.createLoadIntent(context, "Audio596226_playlist.json");
        // The play names the saved list's id and carries a PendingIntent to the manager. Until the
        // list arrives, the service stays in Preparing.
        send(controller, new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(service.getPlaybackState() == AudioService.PlayState.Preparing);
        // This is the intent the PendingIntent started. Running it through the manager's
        // handleIntent and then idling delivers the loaded list, after which the waiting play
        // resumes at index 1.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(Audio596226_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
