/*
 * Robolectric tests for three shared pieces: the minutes-and-seconds formatter, up navigation in a
 * MivorioActivity subclass, and the playlist adapter's rows and listeners. The screen test builds
 * a minimal activity, checks that the action bar shows the up arrow, and presses home. It then
 * expects the parent activity to start and the screen to finish. The adapter test fills a
 * RecyclerView from resource arrays, marks one track as current, and checks the row text, the bold
 * styling and the order in which the listeners are called.
 */
package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real typefaces, to tell the bold row
public class SharedClassesTest {
    /**
     * Smallest concrete MivorioActivity: a blank content view, the toolbar switched on, and parent
     * class names read from the activity_000_classes array, from which the up test expects
     * Activity000 to be started.
     */
    public static class Screen extends MivorioActivity {
        @Override
        protected void setContentView() {
            setContentView(new View(this));
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
    }

    @Test
    public void timeFormatterGivesMinutesAndSeconds() {
        // 999 ms gives 0:00, so a part second is dropped, not rounded up.
        assertEquals("0:00", TimeFormatter.format(999));
        // 65000 ms is 1 minute 5 seconds, and the seconds are padded to two digits.
        assertEquals("1:05", TimeFormatter.format(65000));
        // 3661000 ms is 61 minutes 1 second, so minutes keep counting past 60 instead of turning
        // into hours.
        assertEquals("61:01", TimeFormatter.format(3661000));
    }

    @Test
    public void upGoesToTheParentScreen() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        // The up arrow only appears because isToolbarEnabled returns true and the support action
        // bar exists.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the item the up arrow sends; the method must consume it by
        // returning true.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playlistRowsShowTheTracksAndPassOnTapsAndLongPresses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        Playlist playlist = builder.fromResources(activity, R.array.Audio596250_track_files, R.array.Audio596250_track_titles,
                R.array.Audio596250_track_descriptions, R.array.Audio596250_track_types).build();
        // Index 1 becomes the current track, so the second row should be the bold one.
        playlist.setCurrentIndex(1);
        final List<String> calls = new ArrayList<>();
        // Each row child is cast to TextView below, so the row layout's root must be a TextView.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.PlaylistItemClickListener() {
            @Override
            public void onPlaylistItemClick(int position) {
                calls.add("tap " + position);
            }
        }, new PlaylistAdapter.PlaylistContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int index) {
                calls.add("menu " + index);
            }
        }, playlist, R.layout.audio_list_row_audio596250));
        activity.setContentView(list);
        // Idling the main looper lets the RecyclerView lay out its children; before that,
        // getChildAt returns null.
        ShadowLooper.idleMainLooper();

        TextView second = (TextView) list.getChildAt(1);
        assertEquals(playlist.getItem(1).title, second.getText().toString());
        // Only the current track's row is bold; row 0 keeps the normal typeface.
        assertTrue(second.getTypeface().isBold());
        assertFalse(((TextView) list.getChildAt(0)).getTypeface().isBold());
        // A tap on row 0 should reach the click listener with position 0, and a long press on row
        // 1 should reach the context-menu listener with index 1.
        list.getChildAt(0).performClick();
        second.performLongClick();
        // The list holds the calls in order, so this checks both which listener ran and that the
        // tap came first.
        assertEquals("[tap 0, menu 1]", calls.toString());
    }
}
