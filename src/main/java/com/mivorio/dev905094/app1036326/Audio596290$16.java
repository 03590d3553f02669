package com.mivorio.dev905094.app1036326;

final class Audio596290$16
  implements RemoteInfoTask.DownloadCallback
{
  final Audio596290 audio;
  final AudioItem item;

  Audio596290$16(Audio596290 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(StreamInfo info)
  {
    this.audio.showTrackInfo(this.item, info);
  }

  @Override
  public final void onDownloadError(String html, int code)
  {
    // Only for the result codes -3 and -1 does the callback keep the returned HTML on the
    // activity.
    if ((code == -3) || (code == -1))
      this.audio.lastHtmlSeen = html;
  }
}
