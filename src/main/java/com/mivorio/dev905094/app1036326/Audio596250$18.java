package com.mivorio.dev905094.app1036326;

final class Audio596250$18
  implements Runnable
{
  final Audio596250 activity;
  final AudioItem item;

  Audio596250$18(Audio596250 paramAudio596250, AudioItem paramAudioItem)
  {
    this.activity = paramAudio596250;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio596250.access$5300(this.activity);
    Audio596250.access$5500(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio596250.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
