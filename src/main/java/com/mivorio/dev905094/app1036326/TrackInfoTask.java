package com.mivorio.dev905094.app1036326;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the track-info lookups; a screen keeps the running one so that it can cancel it.
 * A cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads the tags of the source the retriever was given. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // A key the file lacks gives null, which the field keeps.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failed release is printed and dropped, so cleanup does not end the caller's work.
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
