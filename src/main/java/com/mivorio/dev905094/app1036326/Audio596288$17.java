package com.mivorio.dev905094.app1036326;

final class Audio596288$17
  implements InfoCallback
{
  final Audio596288 activity;
  final AudioItem item;

  Audio596288$17(Audio596288 paramAudio596288, AudioItem paramAudioItem)
  {
    this.activity = paramAudio596288;
    this.item = paramAudioItem;
  }

  /**
   * Fills the track info fields and shows dialog 2; a null TrackInfo blanks artist, album and year
   * instead of leaving earlier values.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio596288.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared on both paths, so no stream data from an earlier track
    // carries over.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio596288.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio596288.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
