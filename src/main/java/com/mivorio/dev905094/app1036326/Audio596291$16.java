package com.mivorio.dev905094.app1036326;

/**
 * Download callback bound to one audio item; a successful download is passed to the activity with
 * that item.
 */
final class Audio596291$16 implements RemoteInfoTask.DownloadCallback
{
    final Audio596291 audio;
    final AudioItem item;
    
    Audio596291$16(final Audio596291 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(final StreamInfo download) {
        this.audio.handleDownloadResult(item, download);
    }
    
    @Override
    public final void onDownloadError(final String url, int result) {
        // Only results -3 and -1 record the URL as lastHtmlSeen; any other failure code is
        // ignored.
        if (result != -3 && result != -1) {
            return;
        }
        this.audio.lastHtmlSeen = url;
    }
}
