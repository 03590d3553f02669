package com.mivorio.dev905094.app1036326;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio596290Test {
    static final String P = "com.mivorio.dev905094.app1036326.";
    @Rule public LocalServer server = new LocalServer();
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    ActivityController<Audio596290> controller;
    Audio596290 activity;
    AudioService player;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        server.serve("/playlists/596290.m3u", "audio/x-mpegurl", 200, "#EXTINF:5,Extra Tone\nhttp://localhost:8905/audio/extra.wav\n".getBytes());
        server.serve("/audio/remote.wav", "audio/wav", 200, new byte[4000]);
        player = (AudioService) service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(null, new ServiceBinder<>(player));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                null, new ServiceBinder<>(service(AudioCacheService.class)));
        launch(new Intent());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    void launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio596290.class, intent.setClass(app, Audio596290.class)).setup().visible();
        activity = controller.get();
        pump(() -> rows().size() == 5);
    }

    Service service(Class<?> type) {
        return services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type.asSubclass(Service.class)).create().get());
    }

    /** Runs the started services and the main looper until done holds. */
    void pump(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                service(Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, 1);
            }
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; (list().getAdapter() != null) && (i < list().getAdapter().getItemCount()); i++) {
            titles.add(((PlaylistAdapter) list().getAdapter()).getItem(i).title);
        }
        return titles;
    }

    View row(int index) {
        list().scrollToPosition(index);
        shadowOf(getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and picks the entry of its context menu. */
    void choose(int index, String entry) {
        row(index).performLongClick();
        shadowOf(getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            entries.add(menu.getAdapter().getItem(i).toString());
        }
        assertTrue(entry + " in " + entries, entries.contains(entry));
        shadowOf(menu).performItemClick(entries.indexOf(entry));
        shadowOf(getMainLooper()).idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals("[Beep, Buzz, Remote Tone, Live Radio, Extra Tone]", rows().toString());
        assertEquals("Buzz", ((TextView) row(1)).getText().toString());
    }

    @Test
    public void tapPlays() throws Exception {
        row(1).performClick();
        pump(() -> player.isPlaying());
        assertEquals("Buzz", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Buzz", text(R.id.track_title));
    }

    @Test
    public void controlButtons() throws Exception {
        click(R.id.play, () -> player.isPlaying());
        click(R.id.pause, () -> player.isPaused());
        click(R.id.next, () -> player.isPlaying() && player.getCurrentItem().title.equals("Buzz"));
        click(R.id.prev, () -> player.isPlaying() && player.getCurrentItem().title.equals("Beep"));
        click(R.id.stop, () -> player.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    void click(int id, BooleanSupplier done) throws Exception {
        activity.findViewById(id).performClick();
        pump(done);
    }

    @Test
    public void seeking() throws Exception {
        click(R.id.play, () -> player.isPlaying());
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        assertEquals(4000, player.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeat() throws Exception {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        launch(new Intent());
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void goToTheCurrentTrack() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        server.serve("/playlists/596290.m3u", "audio/x-mpegurl", 200, "#EXTINF:5,New Tone\nhttp://localhost:8905/audio/new.wav\n".getBytes());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        pump(() -> rows().contains("New Tone"));
    }

    @Test
    public void share() throws Exception {
        choose(2, activity.getString(R.string.audio_context_menu_share));
        assertEquals(activity.getString(R.string.listening_to, "Remote Tone http://localhost:8905/audio/remote.wav"),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        pump(() -> player.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Buzz"), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoForAFileAndALiveStream() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(0, activity.getString(R.string.audio_context_menu_track_info));
        pump(() -> activity.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Beep Artist 1999", ((TextView) info.findViewById(R.id.title_text)).getText() + " "
                + ((TextView) info.findViewById(R.id.artist_text)).getText() + " " + ((TextView) info.findViewById(R.id.year_text)).getText());
        info.dismiss();
        activity.showingTrackInfo = false;
        server.serve("/7.html", "text/html", 200, "<html><body>3,1,9,100,5,128,Band - Song</body></html>".getBytes());
        choose(3, activity.getString(R.string.audio_context_menu_track_info));
        pump(() -> activity.showingTrackInfo);
        assertEquals("Live Radio\n\nBand - Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarm() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(0, activity.getString(R.string.audio_context_menu_ringtone));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        choose(1, activity.getString(R.string.audio_context_menu_alarm_sound));
        pump(() -> (RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null)
                && (RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null));
    }

    @Test
    public void downloadForOfflineRewindDeleteAndCancel() throws Exception {
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class);
        String uri = "http://localhost:8905/audio/remote.wav";
        choose(2, activity.getString(R.string.audio_context_menu_download));
        pump(() -> cache.getCacheItem(uri).complete);
        cache.setPlaybackPosition(uri, 5000);
        choose(2, activity.getString(R.string.audio_context_menu_rewind));
        assertEquals(0, cache.getCacheItem(uri).position);
        File file = new File(cache.getFilePath(uri));
        choose(2, activity.getString(R.string.audio_context_menu_delete));
        pump(() -> !file.exists() && !cache.getCacheItem(uri).complete);
        choose(2, activity.getString(R.string.audio_context_menu_download));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).status);
        choose(2, activity.getString(R.string.audio_context_menu_cancel_download));
        List<String> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent.getAction());
        }
        assertTrue(started.toString(), started.contains(P + "FileDownloader.action.CANCEL"));
    }

    @Test
    public void autoPlayFromTheLaunchIntent() throws Exception {
        controller.pause().stop().destroy();
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        pump(() -> player.isPlaying());
        assertEquals("Buzz", player.getCurrentItem().title);
    }
}
