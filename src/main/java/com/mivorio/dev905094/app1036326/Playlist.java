package com.mivorio.dev905094.app1036326;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * The tracks of one audio screen, with its current track, its repeat and shuffle modes and its
 * shuffled playing order.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC }

    /** MANUAL: the user skips on; AUTOMATIC: the track has ended, and ONE_TRACK plays it again. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /**
     * This is shared by all playlists and made once, on demand, by prepare().
     */
    private static Random random;

    /** The class name of the screen that shows the list. */
    public String id;
    /** The list's path, which is also the asset folder of its tracks. */
    public String name;
    public String folder;
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Put around the file of a playlist-type track to make the URL of the list it names. */
    public String urlPrefix = "";
    public String urlSuffix = "";
    /** Put around each entry of such a list to make the URL of its track. */
    public String trackUrlPrefix = "";
    public String trackUrlSuffix = "";
    public AudioService.PlayState playerState = AudioService.PlayState.Stopped;

    private final List<AudioItem> items;
    /** The shuffled playing order, as indexes of items; made when first needed. */
    private int[] order;
    /**
     * -1 means no current track. Otherwise the value is always a valid index, because
     * setCurrentIndex guards it.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        // Null id and name become "", so isEquivalent never calls equals on null.
        this.id = (id != null) ? id : "";
        this.name = (name != null) ? name : "";
        this.folder = this.name;
        // The caller's list is copied, and nothing later adds to or removes from items, so a
        // stored order keeps its length.
        this.items = new ArrayList<>(items);
    }

    /**
     * For example, size 3 gives {0, 1, 2}.
     */
    private static int[] identity(int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    /** Sets up the random source that shuffles the playing orders. */
    static synchronized void prepare() {
        // This is synchronized so that concurrent first calls make only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    public void shuffle() {
        prepare();
        int[] shuffled = identity(items.size());
        // Fisher-Yates: each slot i swaps with a random j in 0..i, so every permutation is equally
        // likely. For 3 items, i takes 2 then 1.
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        // The stored order is replaced only once it is complete.
        order = shuffled;
    }

    private int[] playingOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // Sequential mode builds a fresh identity order on every call. Shuffle mode keeps its
            // stored order until shuffle() runs again.
            return identity(items.size());
        }
        if (order == null) {
            shuffle();
        }
        return order;
    }

    private int position(int[] playingOrder) {
        for (int i = 0; i < playingOrder.length; i++) {
            if (playingOrder[i] == currentIndex) {
                return i;
            }
        }
        // No current track gives -1, so next() starts at position 0 and previous() falls into the
        // wrap case.
        return -1;
    }

    /**
     * Moves to the next track in playing order and returns its index. Past the last track repeat
     * OFF gives -1 and stays; the other modes start over.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only a track that has ended repeats under ONE_TRACK. A manual skip moves on and wraps
        // like ALL_TRACKS.
        if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int[] playingOrder = playingOrder();
        int pos = position(playingOrder) + 1;
        if (pos >= playingOrder.length) {
            // With 3 tracks in sequential order and track 2 current: OFF returns -1 and keeps 2
            // current, while the other modes go to 0.
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            pos = 0;
        }
        return currentIndex = playingOrder[pos];
    }

    /**
     * Moves to the track before in playing order and returns its index. Before the first track
     * repeat OFF stays on it; the other modes go round to the last.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int[] playingOrder = playingOrder();
        int pos = position(playingOrder) - 1;
        if (pos < 0) {
            // With repeat OFF, or with no current track, this lands on the first track in playing
            // order. Otherwise it wraps: in sequential order with 3 tracks, 0 goes back to 2.
            pos = ((repeatMode == RepeatMode.OFF) || (currentIndex == -1)) ? 0 : playingOrder.length - 1;
        }
        return currentIndex = playingOrder[pos];
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** -1 means no current track; any other invalid index is ignored. */
    public void setCurrentIndex(int index) {
        // -1 clears the current track. Any other out-of-range value leaves it as it was.
        if ((index == -1) || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Only the first match counts.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Only the first match counts; uris are compared as exact strings.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The very same object. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    /** The same screen's list, whatever tracks it holds now. */
    public boolean isEquivalent(Playlist other) {
        // Only id and name are compared, so two lists of the same screen with different tracks are
        // still equivalent.
        return (other != null) && id.equals(other.id) && name.equals(other.name);
    }

    /** Plays the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        // This may shuffle either list as a side effect when it is in shuffle mode and has no
        // order yet.
        int[] mine = playingOrder();
        int[] theirs = other.playingOrder();
        for (int i = 0; i < mine.length; i++) {
            if (!items.get(mine[i]).uri.equals(other.items.get(theirs[i]).uri)) {
                return false;
            }
        }
        return true;
    }

    /** A list is expandable when one of its tracks is a playlist, whose entries become tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // The loop stops at the shorter array. A playlist-type entry with an empty file does not
        // count.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if ((AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    private static String at(String[] values, int i) {
        // Missing, short or null entries read as "", so the optional arrays may be shorter than
        // files.
        return ((values != null) && (i < values.length) && (values[i] != null)) ? values[i] : "";
    }

    /** The track of entry i of the resource arrays; one with no title is called by its file. */
    private static AudioItem itemAt(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        String title = at(titles, i);
        // An entry with no title is titled by its file, so "a.mp3" is shown as "a.mp3".
        return new AudioItem(files[i], (title.length() > 0) ? title : files[i], at(descriptions, i), AudioItem.TrackType.fromName(at(types, i)));
    }

    /** Makes a screen's playlist from its resource arrays. */
    public static class PlaylistBuilder {
        /** The list's name and the asset folder of its tracks. */
        public String path;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that shows the list; it becomes the list's id. */
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            // By default the id is the class name of the context passed in, usually the screen's
            // activity.
            activityClassName = context.getClass().getName();
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array alone decides how many tracks there are.
            for (int i = 0; i < files.length; i++) {
                items.add(itemAt(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            // A null path becomes the name "". The items are copied, so building twice gives
            // separate lists.
            Playlist playlist = new Playlist(activityClassName, path, items);
            playlist.type = type;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's files, with the time it was saved.
     * A playlist manager may cancel it from another thread by setting its state.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * This is volatile so that a cancel set by another thread is seen inside the read loop.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasError() {
            return state == State.ERROR;
        }

        /**
         * A missing file throws FileNotFoundException; a file that holds no playlist leaves the
         * loader in error.
         */
        public void read(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns without changing its state or its
            // playlist.
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                // Cancellation is checked before each line, so a long file stops early.
                for (String line; ((line = in.readLine()) != null) && !isCancelled(); ) {
                    text.append(line).append('\n');
                }
            } catch (IOException e) {
                // The try also covers openFileInput, so a missing file sets ERROR before it is
                // rethrown.
                state = State.ERROR;
                throw e;
            }
            // Text read before a cancel is dropped; the state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // The timestamp is required: a file without it ends in ERROR.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.ERROR;
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The same time is saved in the file and kept in the field.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name.
            try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                out.write(toJson(playlist, timestamp).toString());
                state = State.DONE;
            } catch (JSONException | IOException e) {
                state = State.ERROR;
                // JSONException is wrapped so callers only have to handle IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json drops a key whose value is null, so a null artist, album or year is
                // read back as "".
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("type", item.trackType.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            JSONArray order = new JSONArray();
            // In sequential mode this saves the identity order. In shuffle mode it saves the
            // stored order, and shuffles first if there is none.
            for (int index : playlist.playingOrder()) {
                order.put(index);
            }
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                    .put("folder", playlist.folder).put("type", playlist.type.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("urlPrefix", playlist.urlPrefix).put("urlSuffix", playlist.urlSuffix)
                    .put("trackUrlPrefix", playlist.trackUrlPrefix).put("trackUrlSuffix", playlist.trackUrlSuffix)
                    .put("currentIndex", playlist.currentIndex).put("order", order).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and type are required. Missing optional fields read as "".
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
                        AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id"), json.optString("name"), items);
            playlist.folder = json.optString("folder");
            playlist.type = PlaylistType.valueOf(json.getString("type"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.urlPrefix = json.optString("urlPrefix");
            playlist.urlSuffix = json.optString("urlSuffix");
            playlist.trackUrlPrefix = json.optString("trackUrlPrefix");
            playlist.trackUrlSuffix = json.optString("trackUrlSuffix");
            JSONArray order = json.getJSONArray("order");
            // The order is read only in shuffle mode. It must hold at least as many entries as
            // there are tracks, or getInt throws and the loader ends in ERROR.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.order = new int[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    playlist.order[i] = order.getInt(i);
                }
            }
            // A missing or out-of-range index leaves no current track.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }

    /**
     * Makes a playlist from the resource arrays, putting in place of each playlist-type track the
     * entries of the M3U list that it names, fetched from the network: so it runs on a worker
     * thread. An entry whose duration is negative is a live stream; "Artist - Title" is split.
     */
    public static class PlaylistExpander {
        public String urlPrefix = "";
        public String urlSuffix = "";
        public String trackUrlPrefix = "";
        public String trackUrlSuffix = "";
        /**
         * This is volatile so that cancel() from another thread is seen between tracks and between
         * lines.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the start leaves no tracks, and getPlaylist returns null.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.State.RUNNING;
            try {
                for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                    AudioItem item = itemAt(files, titles, descriptions, types, i);
                    if (item.trackType == AudioItem.TrackType.PLAYLIST) {
                        // The list URL is urlPrefix + file + urlSuffix, with null parts read as
                        // "". The result must be an absolute URL; otherwise MalformedURLException
                        // ends the run in ERROR.
                        addEntries(Objects.toString(urlPrefix, "") + item.uri + Objects.toString(urlSuffix, ""), item.description);
                    } else {
                        items.add(item);
                    }
                }
                // A cancel that comes during the run keeps CANCELLED rather than being
                // overwritten.
                if (!isCancelled()) {
                    state = PlaylistLoader.State.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    state = PlaylistLoader.State.ERROR;
                }
            }
            return this;
        }

        /** The expanded playlist; null when cancelled or when a list could not be fetched. */
        public Playlist getPlaylist() {
            // Pending, running, cancelled and failed expanders all give null. Each call makes a
            // new playlist with default type, shuffle and repeat modes.
            if (state != PlaylistLoader.State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(id, name, items);
            playlist.urlPrefix = urlPrefix;
            playlist.urlSuffix = urlSuffix;
            playlist.trackUrlPrefix = trackUrlPrefix;
            playlist.trackUrlSuffix = trackUrlSuffix;
            return playlist;
        }

        private void addEntries(String listUrl, String description) throws IOException {
            URL base = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            // The timeout is 15 seconds for connecting and 15 seconds for each wait on a read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                String title = "";
                boolean live = false;
                for (String line; ((line = in.readLine()) != null) && !isCancelled(); ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:" is 8 characters. "#EXTINF:-1,A - B" gives the duration "-1",
                        // so the entry is live, and the title "A - B".
                        live = line.substring(8, (comma < 0) ? line.length() : comma).trim().startsWith("-");
                        title = (comma < 0) ? "" : line.substring(comma + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // a relative entry is resolved against the list's URL
                        String uri = new URL(base, Objects.toString(trackUrlPrefix, "") + line + Objects.toString(trackUrlSuffix, "")).toString();
                        AudioItem item = new AudioItem(uri, (title.length() > 0) ? title : line, description,
                                live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE);
                        int dash = title.indexOf(" - ");
                        // This splits at the first " - ": "A - B" becomes artist "A" and title
                        // "B". A title that starts with " - " is not split.
                        if (dash > 0) {
                            item.artist = title.substring(0, dash);
                            item.title = title.substring(dash + 3);
                        }
                        items.add(item);
                        // Resetting means the next entry without its own #EXTINF is titled by its
                        // line and is not live.
                        title = "";
                        live = false;
                    }
                }
            } finally {
                // The connection is closed even when reading fails.
                connection.disconnect();
            }
        }
    }
}
