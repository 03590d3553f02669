package com.mivorio.dev905094.app1036326;

/**
 * Download callback for one Audio596290 item. The downloaded info, null included, goes to
 * showTrackInfo unchanged.
 */
final class Audio596290_StreamInfoCallback
  implements RemoteInfoTask.DownloadCallback
{
  final Audio596290 activity;
  final AudioItem item;

  Audio596290_StreamInfoCallback(Audio596290 activity, AudioItem item)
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
    // Only for a bad page or no page does the callback keep the stream's url on the activity.
    if ((code == RemoteInfoTask.ERROR_BAD_PAGE) || (code == RemoteInfoTask.ERROR_NO_PAGE))
      this.activity.lastBadHtml = url;
  }
}
