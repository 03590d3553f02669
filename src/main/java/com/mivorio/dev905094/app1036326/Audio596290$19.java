package com.mivorio.dev905094.app1036326;

import android.widget.Toast;

final class Audio596290$19
  implements Runnable
{
  final Audio596290 audio;

  Audio596290$19(Audio596290 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not hidden
    // behind it.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
