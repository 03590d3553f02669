/*
 * Tests Playlist built from resource arrays: the kind of each item, index movement under each
 * shuffle and repeat mode, a JSON round trip through PlaylistLoader, and PlaylistExpander's
 * replacement of playlist-type tracks with entries fetched as M3U from the LocalServer rule. JUnit
 * starts the server rule before each test and stops it afterwards.
 */
package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Rule
    public LocalServer server = new LocalServer();

    private final Context context = RuntimeEnvironment.getApplication();

    private int array(String screen, String kind) {
        // Looks up names such as "Audio596226_track_files". getIdentifier returns 0 when no such
        // array exists.
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    private Playlist build(String screen, Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // For "Audio596226", substring(5) is "596226", which gives
        // "Audio596226/playlist_1036326_905094_596226".
        builder.path = screen + "/playlist_1036326_905094_" + screen.substring(5);
        builder.fromResources(context, array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"), array(screen, "types"));
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void buildsFromTheResourceArrays() throws Exception {
        Playlist playlist = build("Audio596226", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(4, playlist.size());
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset());
        // Opening the asset under the playlist's folder throws if the file is absent, which
        // confirms that folder plus uri resolves to a real asset.
        context.getAssets().open(playlist.folder + "/" + asset.uri).close();
        assertTrue(playlist.getItem(2).isRemote() && playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).trackType.isLiveStream());
        assertEquals(2, playlist.indexOfUri(playlist.getUri(2)));
        // Audio596250's arrays contain a track that can be expanded; Audio596226's do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio596250_track_types, R.array.Audio596250_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio596226_track_types, R.array.Audio596226_track_files));
    }

    @Test
    public void movesUnderEachMode() {
        Playlist playlist = build("Audio596226", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Sequential, repeat off: next starts at 0 and previous at 0 stays at 0. From 3, an
        // automatic next returns -1 at the end, and previous gives 2. Under ONE_TRACK, an
        // automatic next repeats the current track 2 while a manual next moves on to 3. Under
        // ALL_TRACKS, 3 wraps forward to 0 and 0 wraps back to 3.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.previous());
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(2, playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.previous());

        // shuffled: each track once per round, then round again
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Index -1 puts the position before the first track, so the next call starts a fresh
        // shuffled round.
        playlist.setCurrentIndex(-1);
        Set<Integer> played = new HashSet<>();
        int first = playlist.next(Playlist.AdvanceReason.AUTOMATIC);
        played.add(first);
        for (int i = 1; i < 4; i++) {
            played.add(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        }
        // Four automatic steps over four tracks give four distinct indices, so each track was
        // played exactly once in the round.
        assertEquals(4, played.size());
        // Repeat is still ALL_TRACKS, so the fifth step begins a new round with the same first
        // track, keeping the shuffled order.
        assertEquals(first, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, previous from the round's first track stays on it, just as index 0 does
        // in sequential order.
        assertEquals(first, playlist.previous());
    }

    @Test
    public void readsBackWhatItWrote() throws Exception {
        Playlist playlist = build("Audio596290", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(2);
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        writer.write(context, "test_playlist.json");

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.read(context, "test_playlist.json");
        Playlist read = reader.toPlaylist(context);
        assertFalse(reader.hasError());
        // The writer's timestamp is stored in the file and read back unchanged.
        assertEquals(writer.timestamp, reader.timestamp);
        // Both contents and order must match, so the shuffled order survives the round trip.
        assertTrue(read.isEquivalent(playlist) && read.hasSameOrder(playlist));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(playlist.folder, read.folder);
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(AudioItem.areSame(playlist.getItem(i), read.getItem(i)));
        }

        try {
            // A missing file throws FileNotFoundException instead of setting the error flag.
            reader.read(context, "missing.json");
            throw new AssertionError("a missing file must throw");
        } catch (FileNotFoundException expected) {
        }
        // "{}" is valid JSON without playlist data; reading it sets hasError rather than throwing.
        try (OutputStream out = context.openFileOutput("test_playlist.json", 0)) {
            out.write("{}".getBytes());
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.read(context, "test_playlist.json");
        assertTrue(broken.hasError());
    }

    @Test
    public void expandsTheListsThatTracksName() {
        // Two M3U entries. "2,Ann - One" has an absolute URL and a positive duration. "-1,Radio"
        // has a server-relative path, and the assertions below expect it to resolve against the
        // list's host and to be marked as a live stream.
        server.serve("/playlists/596250.m3u", "audio/x-mpegurl", 200,
                ("#EXTM3U\n#EXTINF:2,Ann - One\nhttp://localhost:8905/audio/one.wav\n"
                        + "#EXTINF:-1,Radio\n/live/two\n").getBytes());
        String[] files = context.getResources().getStringArray(R.array.Audio596250_track_files);
        String[] titles = context.getResources().getStringArray(R.array.Audio596250_track_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.Audio596250_track_descriptions);
        String[] types = context.getResources().getStringArray(R.array.Audio596250_track_types);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio596250/list");
        // The last file entry, the list URL, is replaced by its two entries, so the size grows by
        // one: files.length minus 1 plus 2.
        Playlist playlist = expander.addTracks(files, titles, descriptions, types).getPlaylist();
        assertEquals(files.length + 1, playlist.size());
        AudioItem one = playlist.getItem(files.length - 1);
        assertEquals("http://localhost:8905/audio/one.wav", one.uri);
        assertEquals("One", one.title);
        // "Ann - One" splits at the dash into artist Ann and title One.
        assertEquals("Ann", one.artist);
        assertFalse(one.trackType.isLiveStream());
        AudioItem two = playlist.getItem(files.length);
        assertEquals("http://localhost:8905/live/two", two.uri);
        assertTrue(two.trackType.isLiveStream());
        // The folder comes from the expander's second constructor argument.
        assertEquals("Audio596250/list", playlist.folder);

        // a list that can't be fetched fails the expansion
        expander = new Playlist.PlaylistExpander("id", "name");
        // Titles and descriptions may be null here. No context is registered for /none.m3u, so the
        // JDK HttpServer answers 404 and the fetch fails.
        expander.addTracks(new String[] {"http://localhost:8905/none.m3u"}, null, null, new String[] {"playlist"});
        assertNull(expander.getPlaylist());
    }
}
