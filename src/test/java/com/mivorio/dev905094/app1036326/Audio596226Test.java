/*
 * Drives the Audio596226 screen end to end under Robolectric. Each test builds the screen and lets
 * AppHost run its services and main looper until the four-row list appears. It then checks the
 * rows and saved playlist status, playback from a tap, the track-info dialog for a tagged asset
 * and for a live stream whose status page LocalServer serves, and the message shown when a restart
 * cuts off a lookup.
 */
package com.mivorio.dev905094.app1036326;

import static android.media.MediaMetadataRetriever.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio596226Test {
    @Rule public LocalServer server = new LocalServer();
    AppHost host;
    ActivityController<? extends MivorioActivity> controller;
    /** The screen under test, its track titles and the first track's description; Audio596291Test sets its own. */
    Class<? extends MivorioActivity> screen = Audio596226.class;
    /**
     * Begins with a separator so it equals the string the row loop builds; splitting on | puts an
     * empty string first, so index 1 is the first title.
     */
    String tracks = "|Soft Bell|Wood Block|Remote Tone|Live Radio";
    String firstDescription = "Gentle bell tone";

    /**
     * The activity's own flag, which turns true once the track-info dialog is up; info() waits on
     * it.
     */
    boolean infoShown() {
        return ((Audio596226) controller.get()).showingTrackInfo;
    }

    PlaylistStatus status() {
        return Audio596226_PlaylistManager.readStatus(controller.get());
    }

    @Before
    public void setUp() throws Exception {
        // Every media source reports a 10000 ms duration and no preparation delay, so playback
        // starts without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AppHost();
        controller = Robolectric.buildActivity(screen).setup().visible();
        // Fails the set-up unless the adapter reaches four items within pump's 300 rounds.
        assertTrue(host.pump(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroy();
    }

    RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row and picks "Track info", its context menu's entry. */
    void lookUp(int index) {
        row(index).performLongClick();
        // Entry 0 of the long-press dialog is taken to be Track info, so a reordered menu would
        // pick another action.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
    }

    /** The texts of the track-info dialog once it shows, "-" for a hidden one. */
    String info() throws Exception {
        assertTrue(host.pump(this::infoShown));
        String texts = "";
        // The id order fixes the field order of the result: title, artist, album, year, stream
        // status, description.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            View view = ShadowDialog.getLatestDialog().findViewById(id);
            // A hidden view adds -, which keeps a hidden field apart from a shown but empty one.
            texts += "|" + (view.isShown() ? ((TextView) view).getText() : "-");
        }
        return texts;
    }

    @Test
    public void listComesFromItsArraysThroughItsManager() {
        String rows = "";
        for (int i = 0; i < 4; i++) {
            rows += "|" + ((TextView) row(i)).getText();
        }
        assertEquals(tracks, rows);
        // expanded from the arrays and saved, for the next start within a day
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void tapPlays() throws Exception {
        AudioService player = host.service(AudioService.class);
        row(1).performClick();
        assertTrue(host.pump(() -> player.isPlaying()));
        // Row 1 is the second track, which is index 2 of the split because of its leading empty
        // element.
        assertEquals(tracks.split("\\|")[2], player.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Every file descriptor the app opens maps to the data source named asset, so the tags
        // added below are what the retriever reads for any asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        addMetadata(asset, METADATA_KEY_ARTIST, "Bell Band");
        addMetadata(asset, METADATA_KEY_ALBUM, "Tones");
        addMetadata(asset, METADATA_KEY_YEAR, "2001");
        lookUp(0);
        // Expects title, then artist, album and year in that order, a hidden status field and the
        // first track's description.
        assertEquals("|" + tracks.split("\\|")[1] + "|Bell Band|Tones|2001|-|" + firstDescription, info());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // The body's fields map in page order to 3 current listeners, status 1 (online), peak 9,
        // max 100, unique 5, bitrate 128 and the title Band - Song.
        server.serve("/7.html", "text/html", 200, "<html><body>3,1,9,100,5,128,Band - Song</body></html>".getBytes("UTF-8"));
        lookUp(3);
        assertEquals("|Live Radio\n\nBand - Song|-|-|-|Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps|A live stream", info());
    }

    @Test
    public void aLookupLostToARestartShowsItsMessage() throws Exception {
        lookUp(3);
        // Replaces the activity while the lookup started above is still pending.
        controller.recreate();
        // Android shows the saved progress dialog again after the restart, Robolectric does not
        controller.get().showDialog(3);
        // Runs the posted work so the toast is in place before the assertion.
        shadowOf(getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
