/*
 * Shows the info dialog for an item whose tags could not be read. run closes the progress dialog,
 * ends the lookup state, fills the fields with the item's own title and description, blanks the
 * rest, and opens the dialog. It is posted to the activity's handler when the asset cannot be
 * opened.
 */
package com.mivorio.dev905094.app1036326;

final class Audio596226_ShowItemInfo implements Runnable {
    final Audio596226 activity;
    final AudioItem item;

    Audio596226_ShowItemInfo(Audio596226 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Closes the progress dialog first so it is not left open under the track info dialog.
        activity.removeDialog(Audio596226.DIALOG_GETTING_TRACK_INFO);
        Audio596226.clearTrackInfoTask(activity);
        Audio596226.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio596226.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(Audio596226.DIALOG_TRACK_INFO);
    }
}
