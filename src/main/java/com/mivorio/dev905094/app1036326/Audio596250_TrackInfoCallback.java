/*
 * Receives a tag lookup's result for one item of an Audio596250 screen. The activity and the item
 * are fixed at construction. onTrackInfo closes the progress dialog, clears the task, fills every
 * info field from the item and the tags, then clears the pending item and opens the info dialog.
 */
package com.mivorio.dev905094.app1036326;

final class Audio596250_TrackInfoCallback
  implements InfoCallback
{
  final Audio596250 activity;
  final AudioItem item;

  Audio596250_TrackInfoCallback(Audio596250 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Fills the track info fields and shows the track info dialog; a null TrackInfo blanks artist, album and year
   * instead of leaving earlier values.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(Audio596250.DIALOG_GETTING_TRACK_INFO);
    Audio596250.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio596250.resetTrackInfoScroll(this.activity);
    // The flag is set before showDialog, because the activity's onPrepareDialog fills the view
    // only while it holds.
    this.activity.showingTrackInfo = true;
    Audio596250.clearTrackInfoItem(this.activity);
    this.activity.showDialog(Audio596250.DIALOG_TRACK_INFO);
  }
}
