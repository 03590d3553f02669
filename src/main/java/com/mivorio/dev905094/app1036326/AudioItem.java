package com.mivorio.dev905094.app1036326;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, as the track-type resource arrays name it in lower case. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** An unknown or missing name is an asset. */
        static TrackType fromName(String name) {
            try {
                // Surrounding spaces and case are ignored, so " Live_Stream " gives LIVE_STREAM. A
                // null name throws NullPointerException and an unknown one
                // IllegalArgumentException; both are caught here and give ASSET.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return ASSET;
            }
        }
    }

    /**
     * One shared instance, which none() returns every time.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The empty item, matching no track. */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        // A live stream counts as remote too.
        return (trackType == TrackType.REMOTE) || (trackType == TrackType.LIVE_STREAM);
    }

    /** A track the cache can fetch: one with an http or https uri. */
    public boolean isDownloadable() {
        // The uri must not be null.
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** The same track: same uri, title and type. */
    public boolean isSameAs(AudioItem other) {
        // The uri is compared with equals, so this item's uri must not be null. The titles may be
        // null.
        return (other != null) && uri.equals(other.uri) && Objects.equals(title, other.title) && (trackType == other.trackType);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same track. A null and an item are not.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the indices read in createFromParcel, 0 to 6.
        out.writeStringArray(new String[] { uri, title, description, trackType.name(), artist, album, year });
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            // Strict valueOf, unlike fromName. The name is always one that writeToParcel wrote.
            AudioItem item = new AudioItem(fields[0], fields[1], fields[2], TrackType.valueOf(fields[3]));
            item.artist = fields[4];
            item.album = fields[5];
            item.year = fields[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
