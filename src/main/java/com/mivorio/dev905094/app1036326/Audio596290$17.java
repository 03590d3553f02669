package com.mivorio.dev905094.app1036326;

final class Audio596290$17
  implements InfoCallback
{
  final Audio596290 audio;
  final AudioItem item;

  Audio596290$17(Audio596290 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dismisses dialog 3 and clears the loading state before the track info fields are filled in.
    this.audio.removeDialog(3);
    Audio596290.clearTrackInfoLoading(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // With no info, artist, album and year are set to empty strings, so values from an earlier
    // track are not shown.
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio596290.refreshTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    Audio596290.hideTrackInfoProgress(this.audio);
    // The fields are all set before dialog 2 is shown, so it never opens with stale track info.
    this.audio.showDialog(2);
  }
}
