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
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio596291Test {
    @Rule public LocalServer server = new LocalServer();
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    ActivityController<Audio596291> controller;
    AudioService player;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        player = (AudioService) service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(null, new ServiceBinder<>(player));
        controller = Robolectric.buildActivity(Audio596291.class).setup().visible();
        pump(() -> rows().size() == 4);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    Service service(Class<?> type) {
        return services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type.asSubclass(Service.class)).create().get());
    }

    /** Runs the started services and the main looper until done holds. */
    void pump(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300; i++) {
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

    View row(int index) {
        return ((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    List<String> rows() {
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; (list.getAdapter() != null) && (i < list.getAdapter().getItemCount()); i++) {
            titles.add(((PlaylistAdapter) list.getAdapter()).getItem(i).title);
        }
        return titles;
    }

    /** Long-presses the row and picks "Track info", its context menu's one entry. */
    void trackInfo(int index) {
        row(index).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, menu.getAdapter().getCount());
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
    }

    /** The texts of the track-info dialog's views, "-" for a hidden one, once it shows. */
    String info() throws Exception {
        pump(() -> controller.get().showingTrackInfo);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = (TextView) dialog.findViewById(id);
            texts.add(view.isShown() ? view.getText().toString() : "-");
        }
        return String.join("|", texts);
    }

    @Test
    public void listComesFromItsArraysThroughItsManager() throws Exception {
        assertEquals("[Ping, Gong, Remote Tone, Live Radio]", rows().toString());
        assertEquals("Gong", ((TextView) row(1)).getText().toString());
        // the manager expanded the arrays and saved them, to be loaded on the next start within a day
        assertEquals(PlaylistStatus.SAVED, Audio596291_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("Audio596291_playlist.json").exists());
    }

    @Test
    public void tapPlays() throws Exception {
        row(1).performClick();
        pump(() -> player.isPlaying());
        assertEquals("Gong", player.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ping Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        trackInfo(0);
        assertEquals("Ping|Ping Band|Tones|1999|-|High ping", info());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        server.serve("/7.html", "text/html", 200, "<html><body>3,1,9,100,5,128,Band - Song</body></html>".getBytes("UTF-8"));
        trackInfo(3);
        assertEquals("Live Radio\n\nBand - Song|-|-|-|Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps|A live stream", info());
    }

    @Test
    public void aLookupLostToARestartShowsItsMessage() throws Exception {
        trackInfo(3);
        controller.recreate();
        // Android shows the progress dialog again after the restart, as Robolectric does not
        controller.get().showDialog(3);
        shadowOf(getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
