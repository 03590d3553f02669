package com.mivorio.dev905094.app1036326;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio596288Test {
    static final String P = "com.mivorio.dev905094.app1036326.";
    static final String REMOTE = "http://localhost:8905/audio/remote.wav";
    @Rule public LocalServer server = new LocalServer();
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    ActivityController<Audio596288> controller;
    Audio596288 activity;
    AudioService player;
    /** Answers the download of Slow Bell with its headers only, until the test ends. */
    ServerSocket slow;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        slow = new ServerSocket(0);
        server.serve("/playlists/596288.m3u", "audio/x-mpegurl", 200, ("#EXTINF:5,Slow Bell\nhttp://localhost:" + slow.getLocalPort()
                + "/slow.wav\n#EXTINF:-1,Dead Radio\nhttp://localhost:1/dead\n").getBytes());
        server.serve("/audio/remote.wav", "audio/wav", 200, new byte[4000]);
        server.serve("/7.html", "text/html", 200, "<html><body>3,1,9,100,5,128,Band - Song</body></html>".getBytes());
        player = (AudioService) service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(null, new ServiceBinder<>(player));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                null, new ServiceBinder<>(service(AudioCacheService.class)));
        launch(new Intent());
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        slow.close();
    }

    void launch(Intent extras) throws Exception {
        controller = Robolectric.buildActivity(Audio596288.class, new Intent(app, Audio596288.class).putExtras(extras)).setup().visible();
        activity = controller.get();
        pump(() -> rows().size() == 6);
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

    void await(AudioService.PlayState state, String title) throws Exception {
        pump(() -> (player.getPlaybackState() == state) && title.equals(player.getCurrentTitle()));
    }

    List<String> rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; (list.getAdapter() != null) && (i < list.getAdapter().getItemCount()); i++) {
            titles.add(((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
        return titles;
    }

    View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        shadowOf(getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(index).itemView;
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

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the track info dialog, "-" for a hidden field. */
    String trackInfo() throws Exception {
        pump(() -> activity.showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            texts.add(view.isShown() ? view.getText().toString() : "-");
        }
        dialog.dismiss();
        activity.showingTrackInfo = false;
        return String.join("|", texts);
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals("[Whistle, Drop, Remote Tone, Live Radio, Slow Bell, Dead Radio]", rows().toString());
        assertEquals("Drop", ((TextView) row(1)).getText().toString());
    }

    @Test
    public void tapPlaysAndTheTimeMoves() throws Exception {
        row(1).performClick();
        await(AudioService.PlayState.Playing, "Drop");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Drop|0:02|0:10", text(R.id.track_title) + "|" + text(R.id.time_current) + "|" + text(R.id.time_total));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void playPausePreviousNextStop() throws Exception {
        click(R.id.play);
        await(AudioService.PlayState.Playing, "Whistle");
        click(R.id.pause);
        await(AudioService.PlayState.Paused, "Whistle");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        await(AudioService.PlayState.Playing, "Drop");
        click(R.id.prev);
        await(AudioService.PlayState.Playing, "Whistle");
        menu(R.id.stop);
        await(AudioService.PlayState.Stopped, "Whistle");
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seeking() throws Exception {
        row(0).performClick();
        await(AudioService.PlayState.Playing, "Whistle");
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(7000, player.getCurrentPosition());
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        controller.pause().stop().destroy();
        launch(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
    }

    @Test
    public void goToTheCurrentTrack() {
        menu(R.id.goto_current_track);
        assertEquals("No current track", toast());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        pump(() -> MenuItemCompat.getActionView(refresh) == null);
        assertEquals(6, rows().size());
    }

    @Test
    public void share() throws Exception {
        row(2).performClick();
        await(AudioService.PlayState.Playing, "Remote Tone");
        menu(R.id.share);
        assertEquals("Listening to Remote Tone " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(0, "Share");
        assertEquals("Listening to Whistle", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAFileAndOfALiveStream() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        choose(0, "Track info");
        assertEquals("Whistle|Ann|-|2001|-|Short whistle", trackInfo());
        choose(3, "Track info");
        assertEquals("Live Radio\n\nBand - Song|-|-|-|Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps|A live stream", trackInfo());
        choose(5, "Track info");
        assertEquals("Dead Radio|-|-|-|-|Sounds listed by the server", trackInfo());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        choose(0, "Set as ringtone");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        choose(1, "Set as notification sound");
        choose(1, "Set as alarm sound");
        pump(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null
                && RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
        choose(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as the alarm sound", toast());
    }

    @Test
    public void downloadCancelRewindDelete() throws Exception {
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class);
        String slowUri = "http://localhost:" + slow.getLocalPort() + "/slow.wav";
        new Thread(() -> {
            try (Socket socket = slow.accept()) {
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 99999\r\n\r\n".getBytes());
                socket.getInputStream().read();
            } catch (Exception e) {
                // the test ends the download
            }
        }).start();
        choose(4, "Download for offline use");
        pump(() -> cache.getCacheItem(slowUri).status == CacheItem.CacheState.DOWNLOADING);
        choose(4, "Cancel the download");
        pump(() -> cache.getCacheItem(slowUri).status == CacheItem.CacheState.CANCELLED);
        choose(2, "Download and play");
        await(AudioService.PlayState.Playing, "Remote Tone");
        File file = new File(cache.getFilePath(REMOTE));
        assertEquals(4000, file.length());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        choose(2, "Rewind");
        assertEquals(0, player.getCurrentPosition());
        choose(2, "Stop");
        await(AudioService.PlayState.Stopped, "Remote Tone");
        choose(2, "Delete the download");
        pump(() -> !file.exists());
        choose(2, "Download for offline use");
    }

    @Test
    public void autoPlayFromTheLaunchIntent() throws Exception {
        controller.pause().stop().destroy();
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        await(AudioService.PlayState.Playing, "Drop");
    }
}
