package com.mivorio.dev905094.app1036326;

/**
 * Callback for one item's tag lookup on the Audio596290 screen. It fills that screen's track info
 * fields from the item and the tags, then opens the track info dialog.
 */
final class Audio596290_TrackInfoCallback
  implements InfoCallback
{
  final Audio596290 activity;
  final AudioItem item;

  Audio596290_TrackInfoCallback(Audio596290 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dismisses the progress dialog and clears the loading state before the track info fields are filled in.
    this.activity.removeDialog(Audio596290.DIALOG_ID_GETTING_TRACK_INFO);
    Audio596290.clearTrackInfoTask(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    // With no info, artist, album and year are set to empty strings, so values from an earlier
    // track are not shown.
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
    // Tag lookups have no stream status, so this field is blanked and an earlier stream's status
    // is not shown.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio596290.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    // The pending item is cleared only after every field is set.
    Audio596290.clearTrackInfoItem(this.activity);
    // The fields are all set before the track info dialog is shown, so it never opens with stale track info.
    this.activity.showDialog(Audio596290.DIALOG_ID_TRACK_INFO);
  }
}
