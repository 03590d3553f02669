/*
 * Reads tag metadata from an asset in the background. doInBackground hands the descriptor's file,
 * start offset and length to a MediaMetadataRetriever, lets the inherited readTags fill a
 * TrackInfo, and then releases the retriever and closes the descriptor whatever happened.
 * onPostExecute passes the result to the callback on the UI thread, and that result is null after
 * a runtime failure.
 */
package com.mivorio.dev905094.app1036326;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file, executed on its AssetFileDescriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                files[0].close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
