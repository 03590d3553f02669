package com.mivorio.dev905094.app1036326;

import android.widget.Toast;

final class Audio596250$19
  implements Runnable
{
  final Audio596250 activity;

  Audio596250$19(Audio596250 paramAudio596250)
  {
    this.activity = paramAudio596250;
  }

  @Override
  public final void run()
  {
    // Dismisses dialog 3 before the long toast reports that track info could not be fetched.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
