/*
 * Drives the Audio596288 screen end to end under Robolectric. A local HTTP server serves a
 * two-track playlist, a remote file and a stream-status page. Each test launches the activity,
 * waits until the list holds six rows, then taps, long-presses or uses menus and checks the player
 * service, toasts, dialogs, shared texts and the cache. Waits on background work go through
 * host.pump with a condition it must report as met, while plain main-looper idling settles
 * synchronous UI work. The row, choose and trackInfo helpers scroll a row into view, pick a
 * context-menu entry by its text and read the track-info dialog field by field.
 */
package com.mivorio.dev905094.app1036326;

import static android.media.MediaMetadataRetriever.*;
import static android.media.RingtoneManager.*;
import static android.os.Looper.getMainLooper;
import static com.mivorio.dev905094.app1036326.AudioService.PlayState.*;
import static com.mivorio.dev905094.app1036326.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;
import java.io.File;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio596288Test {
    /**
     * share and the cache lookups expect this exact string, so it must match the path and port
     * served in setUp.
     */
    static final String REMOTE = "http://localhost:8905/audio/remote.wav";
    @Rule public LocalServer server = new LocalServer();
    final AppHost host = new AppHost();
    /**
     * Read directly in await, seeking and the download test to check what the screen's buttons and
     * menus did.
     */
    final AudioService player = host.service(AudioService.class);
    ActivityController<Audio596288> controller;
    Audio596288 activity;
    ServerSocket slow; // takes Slow Bell's download and never answers

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 10000 ms duration and no preparation delay, which is why
        // the total time reads 0:10 and a seek to 7000 ms stays inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Port 0 lets the system pick a free port. Nothing ever accepts on this socket, so a
        // download from it connects but never gets an answer and stays in progress.
        slow = new ServerSocket(0);
        // The playlist adds Slow Bell and Dead Radio as the last two of the six rows. In the M3U
        // format, -1 marks an unknown length.
        server.serve("/playlists/596288.m3u", "audio/x-mpegurl", 200, ("#EXTINF:5,Slow Bell\nhttp://localhost:" + slow.getLocalPort()
                + "/slow.wav\n#EXTINF:-1,Dead Radio\nhttp://localhost:1/dead\n").getBytes());
        // 4000 zero bytes, the exact length downloadCancelRewindDelete expects for the cached
        // file.
        server.serve("/audio/remote.wav", "audio/wav", 200, new byte[4000]);
        // The Live Radio info dialog pairs 3 with listeners, 5 with unique, 9 with peak, 100 with
        // max and 128 with the bitrate, and puts Band - Song under the title.
        server.serve("/7.html", "text/html", 200, "<html><body>3,1,9,100,5,128,Band - Song</body></html>".getBytes());
        launch(new Intent());
    }

    @After
    public void tearDown() throws Exception {
        // Takes the activity down before the host, then frees the port held for Slow Bell.
        controller.pause().stop().destroy();
        host.destroy();
        slow.close();
    }

    void launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio596288.class, intent).setup().visible();
        activity = controller.get();
        // The list fills asynchronously, and six rows appear only once the served playlist has
        // been read and added.
        assertTrue(host.pump(() -> (list().getAdapter() != null) && (list().getAdapter().getItemCount() == 6)));
    }

    void await(AudioService.PlayState state, String title) throws Exception {
        // The title doubles as the assertion message, so a timeout names the track that was
        // expected.
        assertTrue(title, host.pump(() -> (player.getPlaybackState() == state) && title.equals(player.getCurrentTitle())));
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int index) {
        // Scrolling and then idling lets the RecyclerView bind the row; an unbound position has no
        // view holder.
        list().scrollToPosition(index);
        idle();
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    void choose(int index, String entry) {
        row(index).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = 0;
        // The entry is matched by its text, and the loop has no bound, so the entry must be in the
        // menu.
        while (!entry.equals(menu.getItemAtPosition(item).toString())) {
            item++;
        }
        shadowOf(menu).performItemClick(item);
        idle();
    }

    void idle() {
        shadowOf(getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String shared() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track info dialog's texts, "-" for a hidden one; then OK closes it. */
    String trackInfo() throws Exception {
        // Waits until the activity reports the dialog as shown, then takes the latest dialog to be
        // it.
        assertTrue(host.pump(() -> activity.showingTrackInfo));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String texts = "";
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            View view = dialog.findViewById(id);
            // A hidden view reads "-", for example the stream-status line of a plain file.
            texts += "|" + (view.isShown() ? ((TextView) view).getText() : "-");
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        activity.removeDialog(2); // Android prepares a dialog at each showDialog, Robolectric when it creates it
        return texts;
    }

    @Test
    public void listOfTheTracks() {
        String titles = "";
        for (int i = 0; i < 6; i++) {
            titles += "|" + ((TextView) row(i)).getText();
        }
        assertEquals("|Whistle|Drop|Remote Tone|Live Radio|Slow Bell|Dead Radio", titles);
    }

    @Test
    public void tapPlays() throws Exception {
        row(1).performClick();
        await(Playing, "Drop");
        // Moving the clock two seconds brings playback to 2000 ms. That shows as 0:02, and 2000 /
        // 1000 = 2 on the seek bar, whose progress is in milliseconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Drop|0:02|0:10", text(R.id.track_title) + "|" + text(R.id.time_current) + "|" + text(R.id.time_total));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void controlButtons() throws Exception {
        row(0).performClick();
        await(Playing, "Whistle");
        click(R.id.pause);
        await(Paused, "Whistle");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        await(Playing, "Whistle");
        click(R.id.next);
        await(Playing, "Drop");
        click(R.id.prev);
        await(Playing, "Whistle");
        click(R.id.stop);
        await(Stopped, "Whistle");
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void seeking() throws Exception {
        row(0).performClick();
        await(Playing, "Whistle");
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user change to 7000 ms. 7000 / 1000 = 7 seconds, shown as 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        idle();
        assertEquals(7, player.getCurrentPosition() / 1000);
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeat() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", toast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // After the relaunch each click turns its mode off, which proves shuffle on and repeat-all
        // were kept across the activity's destruction.
        controller.pause().stop().destroy();
        launch(new Intent());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
    }

    @Test
    public void goToTheCurrentTrack() {
        // Nothing has played in this fresh launch, so there is no current track to scroll to.
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", toast());
    }

    @Test
    public void refresh() throws Exception {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // While the reload runs the refresh item shows a progress bar; the bar's removal marks the
        // end, after which the list must still hold six rows.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        assertTrue(host.pump(() -> MenuItemCompat.getActionView(refresh) == null));
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void share() throws Exception {
        row(2).performClick();
        await(Playing, "Remote Tone");
        shadowOf(activity).clickMenuItem(R.id.share);
        // The playing remote track's shared text ends with its URI. Whistle, shared from its row
        // menu, gives only its title.
        assertEquals("Listening to Remote Tone " + REMOTE, shared());
        choose(0, "Share");
        assertEquals("Listening to Whistle", shared());
    }

    @Test
    public void trackInfoOfAFileAndALiveStream() throws Exception {
        // Every file descriptor maps to the data source "asset", so the metadata added here is
        // what the retriever returns for Whistle.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ARTIST, "Ann");
        addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_YEAR, "2001");
        choose(0, "Track info");
        assertEquals("|Whistle|Ann|2001|-|Short whistle", trackInfo());
        choose(3, "Track info");
        assertEquals("|Live Radio\n\nBand - Song|-|-|Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps|A live stream", trackInfo());
        choose(5, "Track info");
        assertEquals("|Dead Radio|-|-|-|Sounds listed by the server", trackInfo());
    }

    @Test
    public void setAsSystemSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(0, "Set as ringtone");
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(host.app).grantPermissions(asked);
        // Request code 1 and result 0, which is PERMISSION_GRANTED, let this choice and the later
        // ones go ahead.
        activity.onRequestPermissionsResult(1, asked, new int[] {0});
        choose(1, "Set as notification sound");
        choose(1, "Set as alarm sound");
        // The three defaults are set in the background, so the pump waits for all of them.
        assertTrue(host.pump(() -> (getActualDefaultRingtoneUri(activity, TYPE_RINGTONE) != null)
                && (getActualDefaultRingtoneUri(activity, TYPE_NOTIFICATION) != null) && (getActualDefaultRingtoneUri(activity, TYPE_ALARM) != null)));
        choose(3, "Set as alarm sound");
        // Row 3 is Live Radio, which the activity refuses as an alarm sound with a toast.
        assertEquals("A live stream can't be set as the alarm sound", toast());
    }

    @Test
    public void downloadCancelRewindDelete() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(2, "Download and play");
        await(Playing, "Remote Tone");
        File file = new File(cache.getFilePath(REMOTE));
        assertEquals(4000, file.length());
        // Three seconds of playback give Rewind a nonzero position to reset.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        choose(2, "Pause");
        await(Paused, "Remote Tone");
        choose(2, "Rewind");
        assertEquals(0, player.getCurrentPosition());
        choose(2, "Stop");
        await(Stopped, "Remote Tone");
        choose(2, "Delete the download");
        assertTrue(host.pump(() -> !file.exists()));
        String slowUri = "http://localhost:" + slow.getLocalPort() + "/slow.wav";
        choose(4, "Download for offline use");
        // The unanswered socket holds this download in DOWNLOADING, so the cancel meets a running
        // download.
        assertTrue(host.pump(() -> cache.getCacheItem(slowUri).status == DOWNLOADING));
        choose(4, "Cancel the download");
        assertTrue(host.pump(() -> cache.getCacheItem(slowUri).status == CANCELLED));
    }

    @Test
    public void autoPlay() throws Exception {
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 plays the second row, Drop, without any tap.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        await(Playing, "Drop");
    }
}
