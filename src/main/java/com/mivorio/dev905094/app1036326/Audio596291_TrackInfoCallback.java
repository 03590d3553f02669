/*
 * Turns a finished track-info lookup into the activity's track info dialog: onTrackInfo copies the
 * item's title and description, and the lookup's artist, album and year, into the activity's
 * trackInfo fields, then opens the dialog.
 */
package com.mivorio.dev905094.app1036326;

final class Audio596291_TrackInfoCallback implements InfoCallback
{
    final Audio596291 activity;
    final AudioItem item;
    
    Audio596291_TrackInfoCallback(final Audio596291 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // The progress dialog is closed before the track info dialog opens, and the fields are
        // filled before resetTrackInfoScroll so the dialog shows current values.
        this.activity.removeDialog(Audio596291.DIALOG_GETTING_TRACK_INFO);
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast text is blanked on both paths, so no earlier value stays in the dialog.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.clearTrackInfoItem();
        this.activity.showDialog(Audio596291.DIALOG_TRACK_INFO);
    }
}
