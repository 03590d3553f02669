package com.mivorio.dev905094.app1036326;

/**
 * Download callback bound to one activity and one item; a successful result is handed back to the
 * activity.
 */
final class Audio596226_StreamInfoCallback implements RemoteInfoTask.DownloadCallback {
    final Audio596226 activity;
    final AudioItem item;

    Audio596226_StreamInfoCallback(Audio596226 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(StreamInfo info) {
        // The info goes on unchanged, so null and StreamInfo.none() both show only the item's own
        // text.
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onDownloadError(String url, int code) {
        // Only a bad page or no page stores the stream's url; every other error code is dropped.
        // The no-page case is last, so it has no fall-through.
        switch(code) {
            case RemoteInfoTask.ERROR_BAD_PAGE: {
                // The stored url makes the next lookup of this stream skip the download.
                activity.lastBadHtml = url;
                break;
            }
            case RemoteInfoTask.ERROR_NO_PAGE: {
                activity.lastBadHtml = url;
            }
        }
    }
}
