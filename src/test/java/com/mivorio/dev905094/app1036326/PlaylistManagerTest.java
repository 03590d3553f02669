/*
 * Drives each of five screens' generated PlaylistManager IntentServices through load, expand, save
 * and cancel. It calls onHandleIntent directly, then reads the status the manager stores in
 * SharedPreferences together with the broadcast names it sent. One AudioService instance is shared
 * across all screens; on each round, a play request that waits on an expand PendingIntent shows
 * that the service continues with the expanded list. The per-screen prefix field ties together the
 * action names, the preferences file and the receiver's parsing.
 */
package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The extra-key prefix is the same for every manager, whereas action and broadcast names use
     * the per-screen prefix.
     */
    private static final String EXTRA = "com.mivorio.dev905094.app1036326.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Set at the top of each loop round and read by run, intent and the receiver, so all three
     * always refer to the current screen.
     */
    private String prefix;

    /** Runs the intent through the manager and returns its status and the broadcasts it sent. */
    private String run(IntentService manager, Intent intent) throws Exception {
        // Cleared on every call so the result lists only the broadcasts from this one intent.
        broadcasts.clear();
        // onHandleIntent is protected, so it is invoked reflectively. getDeclaredMethod looks only
        // at the concrete manager class, so each generated manager must declare it itself.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // The preferences file name is the prefix without its trailing dot, for example
        // "com.mivorio.dev905094.app1036326.Audio596226.PlaylistManager". A missing STATUS key
        // reads as null and shows up as "null".
        String status = context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
        // For example "FRESH [PLAYLIST_LOADED]": the status, a space, then the list of broadcast
        // suffixes.
        return status + " " + broadcasts;
    }

    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        // Managers create MediaPlayers when expanding, so durations are fixed at 5000 ms here too.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // An empty list, as a screen hands its manager to expand; a corrupt file holds none.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(context);
        template.path = "Audio596226/playlist_1036326_905094_596226";
        // A single "{" is unparseable JSON, which produces the ERROR_LOADING status below.
        context.openFileOutput("corrupt.json", 0).write("{".getBytes());
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        for (String screen : new String[] { "596226", "596250", "596288", "596290", "596291" }) {
            prefix = "com.mivorio.dev905094.app1036326.Audio" + screen + ".PlaylistManager.";
            // The screen number also serves as the playlist id named by the play request below,
            // which ties that request to this manager's list.
            template.activityClassName = screen;
            // saved.json is overwritten on each round, so each manager loads a list built for its
            // own screen.
            new Playlist.PlaylistLoader(template.build()).write(context, "saved.json");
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
                    // "broadcast." is 10 characters, so cutting prefix plus 10 leaves the bare
                    // name, such as PLAYLIST_LOADED.
                    broadcasts.add(intent.getAction().substring(prefix.length() + 10));
                }
            }, filter);

            IntentService manager = Robolectric.buildIntentService(type).create().get();
            // A missing file, an unparseable file and a valid file give three distinct statuses.
            // Only the valid one broadcasts PLAYLIST_LOADED.
            assertEquals("NOT_FOUND [PLAYLIST_NOT_LOADED]", run(manager, intent("LOAD", "missing.json")));
            assertEquals("ERROR_LOADING [PLAYLIST_NOT_LOADED]", run(manager, intent("LOAD", "corrupt.json")));
            assertEquals("FRESH [PLAYLIST_LOADED]", run(manager, intent("LOAD", "saved.json")));
            // Every screen expands the same Audio596226 arrays, so the expanded first track is
            // Soft Bell on every round.
            Intent expand = intent("EXPAND", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio596226_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio596226_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio596226_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio596226_track_types);
            // A play that waits for the list goes on with the expanded one.
            player.withIntent(new Intent(player.get().getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, template.activityClassName)
                    .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, new Intent(expand).setClass(context, type), PendingIntent.FLAG_IMMUTABLE)))
                    .startCommand(0, 0);
            // The expand-and-save call sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED. The idle
            // inside run also lets the waiting play pick up the list, which the title check relies
            // on.
            assertEquals("SAVED [PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(manager, expand));
            assertEquals("Soft Bell", player.get().getCurrentTitle());
            assertEquals("SAVED [PLAYLIST_SAVED]", run(manager, intent("SAVE", "copy.json")));
            // The cancel goes through onStartCommand rather than run; the load that follows then
            // ends as CANCELLED_LOADING with only an ERROR broadcast.
            manager.onStartCommand(intent("CANCEL", null), 0, 0);
            assertEquals("CANCELLED_LOADING [ERROR]", run(manager, intent("LOAD", "saved.json")));
        }
        // The player service is shared by all five rounds, so it is destroyed only once, after the
        // loop.
        player.destroy();
    }
}
