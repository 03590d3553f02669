package com.mivorio.dev905094.app1036326;

/**
 * Download callback for one Audio596250 item. A result goes to showTrackInfo as is, and a bad or
 * missing page marks the url.
 */
final class Audio596250_StreamInfoCallback
  implements RemoteInfoTask.DownloadCallback
{
  final Audio596250 activity;
  final AudioItem item;

  Audio596250_StreamInfoCallback(Audio596250 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(StreamInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onDownloadError(String url, int code)
  {
    // Only a bad page or no page keeps the stream's url in lastBadHtml; every other code is
    // ignored and leaves the activity unchanged.
    if ((code == RemoteInfoTask.ERROR_BAD_PAGE) || (code == RemoteInfoTask.ERROR_NO_PAGE))
      this.activity.lastBadHtml = url;
  }
}
