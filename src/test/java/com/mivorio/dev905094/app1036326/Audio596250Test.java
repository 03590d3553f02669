/*
 * Exercises the Audio596250 screen against AppHost's services, with a six-row list whose last two
 * rows come from an m3u playlist that LocalServer serves. The tests cover list taps, the transport
 * buttons and seeking, shuffle and repeat kept across a relaunch, the options menu, track info
 * across a failed lookup and rotations, and setting sounds once write-settings and runtime
 * permissions are granted. They also cover downloading, rewinding, deleting and cancelling a
 * download, and auto-play from the launch intent. A raw ServerSocket accepts the slow track's
 * connection and never replies, which keeps its download running until it is cancelled.
 */
package com.mivorio.dev905094.app1036326;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio596250Test {
    /**
     * Remote Tone's address; the share text and the cache path are checked against it, and set-up
     * serves its path from LocalServer.
     */
    static final String REMOTE = "http://localhost:8905/audio/remote.wav";
    @Rule public LocalServer server = new LocalServer();
    AppHost host;
    AudioService player;
    ServerSocket slow; // takes the slow track's connection but never answers
    String slowUri;
    ActivityController<Audio596250> controller;
    Audio596250 activity;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AppHost();
        player = host.service(AudioService.class);
        // Port 0 lets the system pick a free port, which is read back into slowUri.
        slow = new ServerSocket(0);
        slowUri = "http://localhost:" + slow.getLocalPort() + "/slow.wav";
        // The EXTINF lengths are 5 s for Slow Tone and -1, no length, for Dead Radio; Dead Radio's
        // address on port 1 gives the failed status lookup that the track-info test expects.
        server.serve("/playlists/596250.m3u", "audio/x-mpegurl", 200,
                ("#EXTINF:5,Slow Tone\n" + slowUri + "\n#EXTINF:-1,Dead Radio\nhttp://localhost:1/dead\n").getBytes());
        // 4000 zero bytes; the download test checks that the cached file has exactly this length.
        server.serve("/audio/remote.wav", "audio/wav", 200, new byte[4000]);
        launch(new Intent());
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        host.destroy();
        slow.close();
    }

    void launch(Intent intent) throws Exception {
        // setClass aims whatever intent is passed at this screen, so callers only add extras.
        controller = Robolectric.buildActivity(Audio596250.class, intent.setClass(host.app, Audio596250.class)).setup().visible();
        activity = controller.get();
        // The two m3u rows appear only after the playlist download, so this also waits for that.
        assertTrue(host.pump(() -> rows() == 6));
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    int rows() {
        return (list().getAdapter() == null) ? 0 : list().getAdapter().getItemCount();
    }

    View row(int index) {
        // A RecyclerView keeps view holders only for laid-out rows; scrolling and idling first
        // lays the row out so findViewHolderForAdapterPosition finds it.
        list().scrollToPosition(index);
        shadowOf(getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and picks the entry of its context menu. */
    void choose(int index, String entry) {
        row(index).performLongClick();
        ListView menu = ((android.app.AlertDialog) getLatestDialog()).getListView();
        int i = 0;
        // Entries are compared through toString, so only an exact label matches.
        while (!entry.equals(menu.getItemAtPosition(i).toString())) {
            i++; // past the last entry when the menu lacks it
        }
        shadowOf(menu).performItemClick(i);
        shadowOf(getMainLooper()).idle();
    }

    /** e.g. "Playing Chime" */
    void await(String stateAndTitle) throws Exception {
        // State and title are compared as one string, so both must hold in the same pump round.
        assertTrue(stateAndTitle, host.pump(() -> stateAndTitle.equals(player.getPlaybackState() + " " + player.getCurrentTitle())));
    }

    String click(int id) {
        activity.findViewById(id).performClick();
        return getTextOfLatestToast();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The track-info dialog's fields, "-" for a hidden one. */
    String trackInfo() throws Exception {
        // Waits on the activity's showingTrackInfo flag before reading the dialog's fields.
        assertTrue(host.pump(() -> activity.showingTrackInfo));
        String texts = "";
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) getLatestDialog().findViewById(id);
            texts += "|" + (view.isShown() ? view.getText() : "-");
        }
        // Drops the leading separator, so the result starts with the title itself.
        return texts.substring(1);
    }

    void ok() {
        // button1 is the dialog's positive button.
        getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Taps OK and drops the dialog. Robolectric keeps managed dialogs apart from Android's: it prepares
     * one only when it creates it, and doesn't restore it after a rotation.
     */
    void closeTrackInfo() {
        ok();
        // Removing dialog 2 makes the next showDialog(2) build it anew, so its fields are filled
        // for the new track.
        activity.removeDialog(2);
    }

    @Test
    public void listTapControlsAndSeeking() throws Exception {
        String[] titles = {"Chime", "Low Hum", "Remote Tone", "Live Radio", "Slow Tone", "Dead Radio"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i)).getText().toString());
        }
        row(0).performClick();
        await("Playing Chime");
        assertTrue(activity.findViewById(R.id.pause).isShown());
        // Moves the main looper's clock on 2 s; against the 10000 ms duration the expected text is
        // 0:02 of 0:10 and the bar's progress 2000 ms, shown as 2.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals("0:02|0:10|2", text(R.id.time_current) + "|" + text(R.id.time_total) + "|" + seekBar.getProgress() / 1000);
        // Calls the listener directly with 7000 and fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        shadowOf(getMainLooper()).idle();
        // 7000 ms reads as 0:07 in minutes and seconds.
        assertEquals("7000 0:07", player.getCurrentPosition() + " " + text(R.id.time_current));
        click(R.id.pause);
        await("Paused Chime");
        click(R.id.play);
        await("Playing Chime");
        click(R.id.next);
        await("Playing Low Hum");
        assertEquals("Low Hum", text(R.id.track_title));
        click(R.id.prev);
        await("Playing Chime");
        click(R.id.stop);
        await("Stopped Chime");
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        launch(new Intent());
        // Each indicator tap moves to the next mode and toasts it, so Shuffle is off proves
        // shuffle was still on after the relaunch, and repeat steps from all to off and then to
        // the current track.
        assertEquals("Shuffle is off", click(R.id.indicator_shuffle));
        assertEquals("Repeat is off", click(R.id.indicator_repeat));
        assertEquals("Repeating the current track", click(R.id.indicator_repeat));
    }

    @Test
    public void goToTheCurrentTrackRefreshAndShare() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", getTextOfLatestToast());
        // Calls onOptionsItemSelected directly so the MenuItem's action view can be inspected: it
        // is set while the list reloads and cleared once six rows are back.
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() != null);
        assertTrue(host.pump(() -> (refresh.getActionView() == null) && (rows() == 6)));
        row(0).performClick();
        await("Playing Chime");
        shadowOf(activity).clickMenuItem(R.id.share);
        // The options-menu share gives only the current title, while the row's Share below also
        // appends the track's address.
        assertEquals("Listening to Chime", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(2, "Share");
        assertEquals("Listening to Remote Tone " + REMOTE, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAStreamAFailedLookupAndAnAssetAcrossARotation() throws Exception {
        server.serve("/7.html", "text/html", 200, "<html><body>3,1,9,100,5,128,Band - Song</body></html>".getBytes());
        choose(3, "Track info");
        // Fields 3,1,9,100,5,128 fill current, status, peak, max, unique and bitrate, and status 1
        // reads Stream is online.
        assertEquals("Live Radio\n\nBand - Song|-|-|-|Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps|A live stream", trackInfo());
        closeTrackInfo();
        choose(5, "Track info");
        // Dead Radio's status lookup fails, so only its title and description are shown.
        assertEquals("Dead Radio|-|-|-|-|Tones listed by the server", trackInfo());
        closeTrackInfo();
        DataSource asset = DataSource.toDataSource("asset");
        // Every file descriptor maps to the data source named asset, which carries the tags added
        // below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addMetadata(asset, METADATA_KEY_ARTIST, "Ann");
        addMetadata(asset, METADATA_KEY_ALBUM, "Tones");
        addMetadata(asset, METADATA_KEY_YEAR, "2001");
        choose(0, "Track info");
        assertEquals("Chime|Ann|Tones|2001|-|Bright chime", trackInfo());
        controller.recreate();
        activity = controller.get();
        activity.showDialog(2); // as Android restores a managed dialog
        assertEquals("Chime|Ann|Tones|2001|-|Bright chime", trackInfo());
        // A lookup that a rotation cuts off while the list reloads goes on in the new screen.
        closeTrackInfo();
        // Marks Chime's lookup as pending and the playlist as LOADING in the manager's
        // preferences, so the recreated screen sees a lookup that was cut off mid-reload.
        activity.gettingTrackInfoItem = new AudioItem("track_1.wav", "Chime", "Bright chime", AudioItem.TrackType.ASSET);
        host.app.getSharedPreferences("com.mivorio.dev905094.app1036326.Audio596250.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        controller.recreate();
        activity = controller.get();
        // Shows dialog 3 as Android would restore it; the pending lookup then finishes in the new
        // screen with Chime's tags.
        activity.showDialog(3);
        assertEquals("Chime|Ann|Tones|2001|-|Bright chime", trackInfo());
    }

    void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid: MODE_ERRORED refuses it and
        // MODE_ALLOWED grants it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                host.app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write access refused, Set as ringtone brings up a dialog whose OK opens the
        // manage-write-settings screen for a result.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        choose(0, "Set as ringtone");
        ok();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result arrives, so the screen goes on to request runtime
        // permissions, which are granted and answered with request code 1.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(host.app).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        // The later choices need no more prompts; pump then waits until the service has set a
        // default URI for all three types.
        choose(1, "Set as notification sound");
        choose(1, "Set as alarm sound");
        assertTrue(host.pump(() -> IntStream.of(RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM)
                .allMatch(type -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null)));
    }

    @Test
    public void downloadPlayRewindDeleteAndCancel() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The player then plays Remote Tone from the cached 4000-byte file instead of streaming
        // it.
        choose(2, "Download and play");
        await("Playing Remote Tone");
        File file = new File(cache.getFilePath(REMOTE));
        assertEquals(4000, file.length());
        assertFalse(player.isStreaming());
        // 3 s on the clock lets playback advance, so Rewind is seen to bring the position back
        // under 1000 ms.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        choose(2, "Rewind");
        assertTrue(player.getCurrentPosition() < 1000);
        choose(2, "Delete the download");
        assertTrue(host.pump(() -> !file.exists()));
        choose(4, "Download for offline use");
        // The slow socket accepts but never replies, so the item stays DOWNLOADING until the
        // cancel below.
        assertTrue(host.pump(() -> cache.getCacheItem(slowUri).status == CacheItem.CacheState.DOWNLOADING));
        choose(4, "Cancel the download");
        assertTrue(host.pump(() -> cache.getCacheItem(slowUri).status == CacheItem.CacheState.CANCELLED));
    }

    @Test
    public void autoPlayFromTheLaunchIntent() throws Exception {
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 picks the second row, Low Hum, once the list has loaded.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        await("Playing Low Hum");
    }
}
