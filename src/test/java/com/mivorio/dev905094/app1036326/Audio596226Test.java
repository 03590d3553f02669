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
public class Audio596226Test {
    @Rule public LocalServer server = new LocalServer();
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, Service> services = new HashMap<>();
    ActivityController<Audio596226> controller;
    AudioService player;

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        player = (AudioService) service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(null, new ServiceBinder<>(player));
        controller = Robolectric.buildActivity(Audio596226.class).setup().visible();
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

    RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; (list().getAdapter() != null) && (i < list().getAdapter().getItemCount()); i++) {
            titles.add(((PlaylistAdapter) list().getAdapter()).getItem(i).title);
        }
        return titles;
    }

    /** Long-presses the row and picks "Track info" from its context menu. */
    void trackInfo(int index) {
        list().findViewHolderForAdapterPosition(index).itemView.performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
    }

    /** The text of the shown track-info dialog's view, once it shows. */
    String info(int id) throws Exception {
        pump(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listComesFromItsArraysThroughItsManager() throws Exception {
        assertEquals("[Soft Bell, Wood Block, Remote Tone, Live Radio]", rows().toString());
        assertEquals("Wood Block", ((TextView) list().findViewHolderForAdapterPosition(1).itemView).getText().toString());
        // the manager built it from the arrays and saved it, for the next start within a day
        assertEquals(PlaylistStatus.SAVED, Audio596226_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("Audio596226_playlist.json").exists());
    }

    @Test
    public void tapPlays() throws Exception {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        pump(() -> player.isPlaying());
        assertEquals("errors " + player.errorCount, "Wood Block", player.getCurrentItem().title);
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        trackInfo(0);
        assertEquals("Soft Bell Bell Band Tones 2001 Gentle bell tone", info(R.id.title_text) + " " + info(R.id.artist_text) + " "
                + info(R.id.album_text) + " " + info(R.id.year_text) + " " + info(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        server.serve("/7.html", "text/html", 200, "<html><body>3,1,9,100,5,128,Band - Song</body></html>".getBytes("UTF-8"));
        trackInfo(3);
        assertEquals("Live Radio\n\nBand - Song", info(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps",
                info(R.id.shoutcast_text));
    }

    @Test
    public void aLookupLostToARestartShowsItsMessage() throws Exception {
        trackInfo(3);
        System.out.println("DBG before " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog().isShowing() + " " + controller.get());
        android.os.Bundle b = new android.os.Bundle(); controller.pause().stop().saveInstanceState(b); System.out.println("DBG bundle " + b);
        controller.recreate();
        System.out.println("DBG after " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getShownDialogs() + " " + controller.get() + " " + controller.get().infoItem);
        shadowOf(getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
