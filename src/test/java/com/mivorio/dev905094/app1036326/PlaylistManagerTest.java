package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private String prefix;

    /** Runs the intent through the manager and returns its status and the broadcasts it sent. */
    private String run(IntentServiceController<? extends IntentService> controller) {
        broadcasts.clear();
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        String status = context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
        return status + " " + broadcasts;
    }

    private IntentServiceController<? extends IntentService> manager(Class<? extends IntentService> type, String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
        return Robolectric.buildIntentService(type, intent).create();
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        new Playlist.PlaylistLoader(AudioServiceTest.playlist(context)).write(context, "saved.json");
        for (String screen : new String[] { "596226", "596250", "596288", "596290", "596291" }) {
            prefix = "com.mivorio.dev905094.app1036326.Audio" + screen + ".PlaylistManager.";
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName("com.mivorio.dev905094.app1036326.Audio" + screen + "_PlaylistManager");
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(prefix + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    broadcasts.add(intent.getAction().substring(prefix.length() + 10));
                }
            }, filter);

            assertEquals("NOT_FOUND [PLAYLIST_NOT_LOADED]", run(manager(type, "LOAD", "missing.json")));
            assertEquals("FRESH [PLAYLIST_LOADED]", run(manager(type, "LOAD", "saved.json")));
            Intent intent = new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", "expanded.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596288_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596288_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596288_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596288_track_types);
            assertEquals("SAVED [PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(Robolectric.buildIntentService(type, intent).create()));
            assertEquals("SAVED [PLAYLIST_SAVED]", run(manager(type, "SAVE", "copy.json")));

            IntentService service = manager(type, "CANCEL", null).startCommand(0, 0).get();
            Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "saved.json");
            assertEquals("CANCELLED_LOADING [ERROR]", run(IntentServiceController.of(service, load)));
        }
    }
}
