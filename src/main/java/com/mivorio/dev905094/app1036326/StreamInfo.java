package com.mivorio.dev905094.app1036326;

/**
 * A live stream's status, as its server's status page gives it. none() stands for "no status"
 * and is matched by identity.
 */
public class StreamInfo {
    /**
     * The one none() instance; a result with the same values is still not none(), since callers
     * compare by identity.
     */
    private static final StreamInfo NONE = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 when the stream is offline, else online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * As the page gives it; the screens show 128 as "128 kbps".
     */
    public final int bitrate;
    private final String streamTitle;

    /** The values in the order the status page lists them. */
    public StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static StreamInfo none() {
        return NONE;
    }

    /** The title of what the stream plays now; empty when there is none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
