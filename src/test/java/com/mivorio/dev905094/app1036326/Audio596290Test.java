/*
 * Exercises the Audio596290 screen under Robolectric against a local server that serves a
 * one-track playlist and a remote file. Each test builds a fresh AppHost and player, launches the
 * activity until its adapter lists five titles, then works the rows, buttons and menus. Conditions
 * that depend on background work are awaited through host.pump, which must return true, and
 * synchronous UI work is settled by idling the main looper. rows reads titles straight from the
 * adapter, while row and choose scroll a row into view and pick its context-menu entries by text.
 */
package com.mivorio.dev905094.app1036326;

import static android.media.RingtoneManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio596290Test {
    static final String REMOTE = "http://localhost:8905/audio/remote.wav";
    @Rule public LocalServer server = new LocalServer();
    /**
     * Created in setUp before launch, which needs host.app to address the activity.
     */
    AppHost host;
    AudioService player;
    ActivityController<Audio596290> controller;
    Audio596290 activity;

    @Before
    public void setUp() throws Exception {
        // Every source reports 10000 ms with no preparation delay, so a seek to 4000 ms stays
        // inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The served playlist supplies only Extra Tone, the fifth row.
        server.serve("/playlists/596290.m3u", "audio/x-mpegurl", 200, "#EXTINF:5,Extra Tone\nhttp://localhost:8905/audio/extra.wav\n".getBytes());
        server.serve("/audio/remote.wav", "audio/wav", 200, new byte[4000]);
        host = new AppHost();
        player = host.service(AudioService.class);
        launch(new Intent());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroy();
    }

    void launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Audio596290.class, intent.setClass(host.app, Audio596290.class)).setup().visible();
        activity = controller.get();
        // Five titles mean the served playlist has been read and merged into the list.
        assertTrue(host.pump(() -> rows().size() == 5));
    }

    List<String> rows() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        // A null adapter yields an empty list, so the launch wait keeps pumping instead of
        // throwing.
        for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
            titles.add(adapter.getItem(i).title);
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
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int i = 0;
        // The loop has no bound, so the entry must be in the menu.
        while (!menu.getAdapter().getItem(i).toString().equals(entry)) {
            i++;
        }
        shadowOf(menu).performItemClick(i);
        shadowOf(getMainLooper()).idle();
    }

    void click(int id, BooleanSupplier done) throws Exception {
        activity.findViewById(id).performClick();
        // Each button's effect reaches the player asynchronously, so the click waits for the given
        // condition.
        assertTrue(host.pump(done));
    }

    boolean playing(String title) {
        // Both playing and the current title must match, so a paused or stopped player fails.
        return player.isPlaying() && player.getCurrentItem().title.equals(title);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    String shared() {
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTheTracks() {
        assertEquals("[Beep, Buzz, Remote Tone, Live Radio, Extra Tone]", rows().toString());
        assertEquals("Buzz", ((TextView) row(1)).getText().toString());
    }

    @Test
    public void tapPlays() throws Exception {
        row(1).performClick();
        assertTrue(host.pump(() -> playing("Buzz")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Buzz", text(R.id.track_title));
    }

    @Test
    public void controlButtons() throws Exception {
        // With nothing current, next starts the first row, Beep; the later steps go forward to
        // Buzz and back to Beep.
        click(R.id.next, () -> playing("Beep"));
        click(R.id.pause, () -> player.isPaused());
        click(R.id.play, () -> playing("Beep"));
        click(R.id.next, () -> playing("Buzz"));
        click(R.id.prev, () -> playing("Beep"));
        click(R.id.stop, () -> player.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seeking() throws Exception {
        row(0).performClick();
        assertTrue(host.pump(() -> player.isPlaying()));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user change to 4000 ms; the player position and the 0:04 clock
        // must follow.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(4000, player.getCurrentPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKept() throws Exception {
        activity.findViewById(R.id.indicator_shuffle).performClick();
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertToast("Repeating the current track");
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // the next start goes on from the kept modes
        controller.pause().stop().destroy();
        launch(new Intent());
        // Repeat was set to all before the relaunch, so one click turns it off. Shuffle, switched
        // on above, turns off the same way.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertToast("Repeat is off");
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertToast("Shuffle is off");
    }

    @Test
    public void goToTheCurrentTrack() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertToast("No current track");
    }

    @Test
    public void refreshExpandsAndSavesTheListAgain() throws Exception {
        File saved = activity.getFileStreamPath("Audio596290_playlist.json");
        // Deleting the saved list first proves that refresh writes it again.
        assertTrue(saved.delete());
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(host.pump(() -> saved.exists()));
        assertEquals(5, rows().size());
    }

    @Test
    public void share() throws Exception {
        choose(2, "Share");
        // The remote track, shared from its row menu, ends with its URI. Buzz, shared through the
        // options menu while playing, gives only its title.
        assertEquals("Listening to Remote Tone " + REMOTE, shared());
        row(1).performClick();
        assertTrue(host.pump(() -> player.isPlaying()));
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Buzz", shared());
    }

    /** The track-info dialog's title and field once it shows; its OK then closes it. */
    String trackInfo(int field) throws Exception {
        assertTrue(host.pump(() -> activity.showingTrackInfo));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // Android prepares a managed dialog at each show, Robolectric only at the first
        activity.onPrepareDialog(2, info);
        String texts = ((TextView) info.findViewById(R.id.title_text)).getText() + "|" + ((TextView) info.findViewById(field)).getText();
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // OK must clear the flag that the next call waits on.
        assertFalse(activity.showingTrackInfo);
        return texts;
    }

    @Test
    public void trackInfoForAFileAndALiveStream() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every descriptor maps to "asset", so Beep's year reads 1999.
        addMetadata(toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        choose(0, "Track info");
        assertEquals("Beep|1999", trackInfo(R.id.year_text));
        // Served only here, just before Live Radio's info opens. Its song joins the title after a
        // blank line.
        server.serve("/7.html", "text/html", 200, "<html><body>3,1,9,100,5,128,Band - Song</body></html>".getBytes());
        choose(3, "Track info");
        assertTrue(trackInfo(R.id.shoutcast_text).startsWith("Live Radio\n\nBand - Song|Stream is online"));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        choose(0, "Set as ringtone");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        // Replies with the activity's own request code and a granted result, so the ringtone and
        // the later alarm choice proceed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        choose(1, "Set as alarm sound");
        assertTrue(host.pump(() -> (getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE) != null) && (getActualDefaultRingtoneUri(host.app, TYPE_ALARM) != null)));
    }

    @Test
    public void downloadForOfflineCancelRewindDelete() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(2, "Download for offline use");
        // Download for offline use only caches the file; complete marks it as fully written.
        assertTrue(host.pump(() -> cache.isInCache(REMOTE) && cache.getCacheItem(REMOTE).complete));
        // the downloaded track plays from its file
        choose(2, "Play");
        // Played from the cached file, so the player must not be streaming.
        assertTrue(host.pump(() -> playing("Remote Tone") && !player.isStreaming()));
        // A stored position of 5000 ms gives Rewind something to bring back to 0.
        cache.setPlaybackPosition(REMOTE, 5000);
        choose(2, "Rewind");
        assertEquals(0, cache.getCacheItem(REMOTE).position);
        File file = new File(cache.getFilePath(REMOTE));
        choose(2, "Delete the download");
        // The entry stays in the cache with complete cleared, which lets it be downloaded again
        // below.
        assertTrue(host.pump(() -> !file.exists() && !cache.getCacheItem(REMOTE).complete));
        choose(2, "Download for offline use");
        choose(2, "Cancel the download");
        Intent started = shadowOf(host.app).getNextStartedService();
        // Drains started services until one carries the downloader's cancel action. A null means
        // none did, and the assertion fails.
        while ((started != null) && !(AppHost.P + "FileDownloader.action.CANCEL").equals(started.getAction())) {
            started = shadowOf(host.app).getNextStartedService();
        }
        assertTrue(started != null);
    }

    @Test
    public void autoPlayFromTheLaunchIntent() throws Exception {
        controller.pause().stop().destroy();
        // AutoPlayTrack 1 plays the second row, Buzz, on launch.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(host.pump(() -> playing("Buzz")));
    }
}
