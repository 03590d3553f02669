/*
 * Reads the tags of a local file or http stream with MediaMetadataRetriever in doInBackground and
 * hands the result, or null on failure, to the callback in onPostExecute.
 */
package com.mivorio.dev905094.app1036326;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is no asset, executed on its path (or its http uri).
 */
public class LocalInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final InfoCallback callback;

    public LocalInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An http uri goes through the overload that takes a header map, here empty; any other
            // string is treated as a file path.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource and tag reading report a bad source as a RuntimeException, so the
            // callback gets null instead of the task failing.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
