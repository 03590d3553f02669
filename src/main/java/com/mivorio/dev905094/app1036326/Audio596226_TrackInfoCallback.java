package com.mivorio.dev905094.app1036326;

/**
 * Track info callback that fills the info fields for the item and shows the track info dialog after
 * closing the progress dialog.
 */
final class Audio596226_TrackInfoCallback implements InfoCallback {
    final Audio596226 activity;
    final AudioItem item;

    Audio596226_TrackInfoCallback(Audio596226 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog goes first, so it never stays open under the info dialog.
        activity.removeDialog(Audio596226.DIALOG_GETTING_TRACK_INFO);
        // The finished task is dropped, so a later cancel or onDestroy does not cancel it.
        Audio596226.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with empty artist, album and year.
        if (info != null) {
            // Tag values may be null, and the dialog hides null fields the same as empty ones.
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The comment is always cleared, and the description always comes from the item rather
        // than the track info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The reused dialog starts at its top for this track.
        Audio596226.resetTrackInfoScroll(activity);
        // The flag is set before the dialog is shown. The clearTrackInfoItem call here comes after it,
        // whereas the Runnable variant calls it earlier.
        activity.showingTrackInfo = true;
        Audio596226.clearTrackInfoItem(activity);
        activity.showDialog(Audio596226.DIALOG_TRACK_INFO);
    }
}
