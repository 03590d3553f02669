package com.mivorio.dev905094.app1036326;

import android.widget.Toast;

final class Audio596288$19
  implements Runnable
{
  final Audio596288 activity;

  Audio596288$19(Audio596288 paramAudio596288)
  {
    this.activity = paramAudio596288;
  }

  @Override
  public final void run()
  {
    // Dismisses dialog 3 before the long toast reports that track info could not be fetched.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
