package com.mivorio.dev905094.app1036326;

final class Audio596250$16
  implements RemoteInfoTask.DownloadCallback
{
  final Audio596250 activity;
  final AudioItem item;

  Audio596250$16(Audio596250 paramAudio596250, AudioItem paramAudioItem)
  {
    this.activity = paramAudio596250;
    this.item = paramAudioItem;
  }

  @Override
  public final void onDownloadComplete(StreamInfo paramDownloadResult)
  {
    this.activity.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onDownloadError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml; every other code is
    // ignored and leaves the activity unchanged.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
