package com.mivorio.dev905094.app1036326;

/**
 * Shows the track info dialog for one item, using fetched metadata when there is any.
 */
final class Audio596291$17 implements InfoCallback
{
    final Audio596291 audio;
    final AudioItem item;
    
    Audio596291$17(final Audio596291 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is closed before dialog 2 opens, and the fields are filled before
        // updateInfoView so the dialog shows current values.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateInfoView();
        this.audio.showingTrackInfo = true;
        this.audio.resetNowPlayingTimer();
        this.audio.showDialog(2);
    }
}
