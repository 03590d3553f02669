package com.mivorio.dev905094.app1036326;

final class Audio596290$18
  implements Runnable
{
  final Audio596290 audio;
  final AudioItem item;

  Audio596290$18(Audio596290 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This path needs no downloaded info. It shows dialog 2 with only the item's own title and
    // description, and empties every other field.
    this.audio.removeDialog(3);
    Audio596290.clearTrackInfoLoading(this.audio);
    Audio596290.hideTrackInfoProgress(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio596290.refreshTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
