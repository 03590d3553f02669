package com.mivorio.dev905094.app1036326;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowMediaPlayer;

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
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Buzz", text(R.id.track_title));
    }
}
