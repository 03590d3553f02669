/*
 * Fills the activity's track info fields from an item's title and description alone, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev905094.app1036326;

final class Audio596288_ShowItemInfo
  implements Runnable
{
  final Audio596288 activity;
  final AudioItem item;

  Audio596288_ShowItemInfo(Audio596288 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio596288.clearTrackInfoTask(this.activity);
    Audio596288.clearTrackInfoItem(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // Blanked rather than kept, so an earlier item's artist, album or year never carries over.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio596288.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
