/*
 * Closes the getting-track-info dialog and shows the track info dialog for an item, using only its
 * title and description.
 */
package com.mivorio.dev905094.app1036326;

final class Audio596250_ShowItemInfo
  implements Runnable
{
  final Audio596250 activity;
  final AudioItem item;

  Audio596250_ShowItemInfo(Audio596250 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio596250.DIALOG_GETTING_TRACK_INFO);
    Audio596250.clearTrackInfoTask(this.activity);
    Audio596250.clearTrackInfoItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast are blanked so values from an earlier item do not show.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio596250.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio596250.DIALOG_TRACK_INFO);
  }
}
