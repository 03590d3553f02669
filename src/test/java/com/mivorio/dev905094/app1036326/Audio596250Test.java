package com.mivorio.dev905094.app1036326;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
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
public class Audio596250Test {
    @Rule public LocalServer server = new LocalServer();
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    ActivityController<Audio596250> controller;
    Audio596250 activity;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        server.serve("/playlists/596250.m3u", "audio/x-mpegurl", 200,
                "#EXTINF:5,Slow Tone\nhttp://localhost:8906/slow.wav\n#EXTINF:-1,Dead Radio\nhttp://localhost:1/dead\n".getBytes());
        server.serve("/audio/remote.wav", "audio/wav", 200, new byte[4000]);
        shadowOf(app).setComponentNameAndServiceForBindService(null, new ServiceBinder<>(service(AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                null, new ServiceBinder<>(service(AudioCacheService.class)));
        launch(new Intent());
    }

    static final String P = "com.mivorio.dev905094.app1036326.";

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    void launch(Intent extras) throws Exception {
        controller = Robolectric.buildActivity(Audio596250.class, new Intent(app, Audio596250.class).putExtras(extras)).setup().visible();
        activity = controller.get();
        pump(() -> rows().size() == 6);
    }

    Service service(Class<?> type) {
        return services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type.asSubclass(Service.class)).create().get());
    }

    final Map<Service, Integer> lastStartIds = new HashMap<>();
    int startId;

    static boolean destroy(Service service) {
        service.onDestroy();
        return true;
    }

    /** Runs the started services and the main looper until done holds. */
    void pump(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                Service service = service(Class.forName(intent.getComponent().getClassName()));
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
            }
            // an IntentService that stopped itself after its last intent is gone, as on a device
            services.values().removeIf(service -> (service instanceof IntentService) && shadowOf(service).isStoppedBySelf()
                    && (shadowOf(service).getStopSelfId() == lastStartIds.get(service)) && destroy(service));
            shadowOf(getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out: " + player().getPlaybackState() + " " + player().getCurrentTitle() + " " + toast());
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

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    AudioService player() {
        return (AudioService) service(AudioService.class);
    }

    /** Runs until the player is in the state, on the track. */
    void await(AudioService.PlayState state, String title) throws Exception {
        pump(() -> (player().getPlaybackState() == state) && title.equals(player().getCurrentTitle()));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the dialog's visible views of the ids. */
    String dialog(int... ids) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            TextView view = (TextView) dialog.findViewById(id);
            texts.add(view.isShown() ? view.getText().toString() : "-");
        }
        return String.join("|", texts);
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals("[Chime, Low Hum, Remote Tone, Live Radio, Slow Tone, Dead Radio]", rows().toString());
        assertEquals("Low Hum", ((TextView) row(1)).getText().toString());
    }

    @Test
    public void tapPlaysAndTheTimeMoves() throws Exception {
        row(0).performClick();
        await(AudioService.PlayState.Playing, "Chime");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02|0:10", text(R.id.time_current) + "|" + text(R.id.time_total));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void playPausePreviousNextStop() throws Exception {
        row(0).performClick();
        await(AudioService.PlayState.Playing, "Chime");
        click(R.id.pause);
        await(AudioService.PlayState.Paused, "Chime");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        await(AudioService.PlayState.Playing, "Chime");
        click(R.id.next);
        await(AudioService.PlayState.Playing, "Low Hum");
        assertEquals("Low Hum", text(R.id.track_title));
        click(R.id.prev);
        await(AudioService.PlayState.Playing, "Chime");
        click(R.id.stop);
        await(AudioService.PlayState.Stopped, "Chime");
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seeking() throws Exception {
        row(1).performClick();
        await(AudioService.PlayState.Playing, "Low Hum");
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(7000, player().getCurrentPosition());
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        controller.pause().stop().destroy();
        launch(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
    }

    @Test
    public void goToTheCurrentTrack() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", toast());
    }

    @Test
    public void refreshExpandsTheList() throws Exception {
        Menu menu = shadowOf(activity).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        pump(() -> MenuItemCompat.getActionView(refresh) == null);
        assertEquals(6, rows().size());
    }

    @Test
    public void share() throws Exception {
        row(0).performClick();
        await(AudioService.PlayState.Playing, "Chime");
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(2, "Share");
        assertEquals("Listening to Remote Tone http://localhost:8905/audio/remote.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    static final int[] INFO = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};

    void assetTags() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        assetTags();
        choose(0, "Track info");
        pump(() -> activity.showingTrackInfo);
        assertEquals("Chime|Ann|Tones|2001|-|Bright chime", dialog(INFO));
    }

    @Test
    public void trackInfoOfALiveStreamAndAFailedLookup() throws Exception {
        server.serve("/7.html", "text/html", 200, "<html><body>3,1,9,100,5,128,Band - Song</body></html>".getBytes());
        choose(3, "Track info");
        pump(() -> activity.showingTrackInfo);
        assertEquals("Live Radio\n\nBand - Song|-|-|-|Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps|A live stream",
                dialog(INFO));
        ShadowDialog.getLatestDialog().dismiss();
        activity.showingTrackInfo = false;
        choose(5, "Track info");
        pump(() -> activity.showingTrackInfo);
        assertEquals("Dead Radio|-|-|-|-|Tones listed by the server", dialog(INFO));
    }

    @Test
    public void trackInfoIsKeptAcrossARotation() throws Exception {
        assetTags();
        choose(1, "Track info");
        pump(() -> activity.showingTrackInfo);
        controller.recreate();
        activity = controller.get();
        shadowOf(getMainLooper()).idle();
        assertEquals("Low Hum|Ann|Tones|2001|-|A low humming tone", dialog(INFO));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmThroughThePermissionRequest() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");

        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        choose(1, "Set as notification sound");
        choose(1, "Set as alarm sound");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        pump(() -> Arrays.stream(types).allMatch(type -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null));
    }

    @Test
    public void downloadCancelPlayRewindDelete() throws Exception {
        AudioCacheService cache = (AudioCacheService) service(AudioCacheService.class);
        CountDownLatch cancelled = new CountDownLatch(1);
        try (ServerSocket slow = new ServerSocket(8906)) {
            // a download that waits for the cancel
            new Thread(() -> {
                try (Socket socket = slow.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 99999\r\n\r\n".getBytes());
                    socket.getOutputStream().flush();
                    cancelled.await();
                    socket.getOutputStream().write(new byte[99999]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            choose(4, "Download for offline use");
            pump(() -> cache.getCacheItem("http://localhost:8906/slow.wav").status == CacheItem.CacheState.DOWNLOADING);
            choose(4, "Cancel the download");
            pump(() -> cache.getCacheItem("http://localhost:8906/slow.wav").status == CacheItem.CacheState.CANCELLED);
            cancelled.countDown();
        }
        String remote = "http://localhost:8905/audio/remote.wav";
        choose(2, "Download and play");
        await(AudioService.PlayState.Playing, "Remote Tone");
        File file = new File(cache.getFilePath(remote));
        assertEquals(4000, file.length());
        choose(2, "Pause");
        await(AudioService.PlayState.Paused, "Remote Tone");
        choose(2, "Play");
        await(AudioService.PlayState.Playing, "Remote Tone");
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        choose(2, "Rewind");
        assertEquals(0, player().getCurrentPosition());
        choose(2, "Stop");
        await(AudioService.PlayState.Stopped, "Remote Tone");
        choose(2, "Play");
        await(AudioService.PlayState.Playing, "Remote Tone");
        choose(2, "Delete the download");
        pump(() -> !file.exists());
        choose(2, "Download and play");
    }

    @Test
    public void autoPlayFromTheLaunchIntent() throws Exception {
        controller.pause().stop().destroy();
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        await(AudioService.PlayState.Playing, "Low Hum");
    }
}
