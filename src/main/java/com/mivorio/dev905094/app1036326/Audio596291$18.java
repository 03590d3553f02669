package com.mivorio.dev905094.app1036326;

/**
 * Shows the track info dialog using only the item's own title and description, with every fetched
 * field left empty.
 */
final class Audio596291$18 implements Runnable
{
    final Audio596291 audio;
    final AudioItem item;
    
    Audio596291$18(final Audio596291 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same order as the info callback: close dialog 3, fill fields, refresh the view, then
        // show dialog 2.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.resetNowPlayingTimer();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
