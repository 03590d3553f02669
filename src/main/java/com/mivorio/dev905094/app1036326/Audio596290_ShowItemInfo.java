package com.mivorio.dev905094.app1036326;

/**
 * Fallback bound to one Audio596290 screen and one item, for when no info could be read.
 */
final class Audio596290_ShowItemInfo
  implements Runnable
{
  final Audio596290 activity;
  final AudioItem item;

  Audio596290_ShowItemInfo(Audio596290 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This path needs no downloaded info. It shows the track info dialog with only the item's own title and
    // description, and empties every other field.
    this.activity.removeDialog(Audio596290.DIALOG_ID_GETTING_TRACK_INFO);
    // Task and item are cleared before the fields are filled, so the finished lookup is no longer
    // held.
    Audio596290.clearTrackInfoTask(this.activity);
    Audio596290.clearTrackInfoItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio596290.resetTrackInfoScroll(this.activity);
    // The flag is raised before the dialog is shown.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio596290.DIALOG_ID_TRACK_INFO);
  }
}
