package com.mivorio.dev905094.app1036326;

/**
 * Download callback bound to one audio item; a successful download is passed to the activity with
 * that item.
 */
final class Audio596291_StreamInfoCallback implements RemoteInfoTask.DownloadCallback
{
    final Audio596291 activity;
    final AudioItem item;
    
    Audio596291_StreamInfoCallback(final Audio596291 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(final StreamInfo info) {
        // showTrackInfo also clears the task and the pending item and closes the progress dialog.
        this.activity.showTrackInfo(item, info);
    }
    
    @Override
    public final void onDownloadError(final String url, int code) {
        // Only a bad page or no page records the URL as lastBadHtml; any other failure code is
        // ignored.
        if (code != RemoteInfoTask.ERROR_BAD_PAGE && code != RemoteInfoTask.ERROR_NO_PAGE) {
            return;
        }
        // The next lookup of this url skips the download, because isNewHtml returns false for it.
        this.activity.lastBadHtml = url;
    }
}
