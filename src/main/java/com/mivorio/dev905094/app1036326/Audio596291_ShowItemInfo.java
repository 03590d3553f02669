package com.mivorio.dev905094.app1036326;

/**
 * Shows the track info dialog using only the item's own title and description, with every fetched
 * field left empty.
 */
final class Audio596291_ShowItemInfo implements Runnable
{
    final Audio596291 activity;
    final AudioItem item;
    
    Audio596291_ShowItemInfo(final Audio596291 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same order as the info callback: close the progress dialog, fill fields, refresh the
        // view, then show the track info dialog.
        this.activity.removeDialog(Audio596291.DIALOG_GETTING_TRACK_INFO);
        // With the task and item cleared, a later cancel of the progress dialog finds nothing to
        // cancel, including an asset task that never started.
        this.activity.clearTrackInfoTask();
        this.activity.clearTrackInfoItem();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        // The empty fields are hidden when the dialog is prepared, so only the title and
        // description show.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio596291.DIALOG_TRACK_INFO);
    }
}
