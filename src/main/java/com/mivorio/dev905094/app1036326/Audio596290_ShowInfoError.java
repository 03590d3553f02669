package com.mivorio.dev905094.app1036326;

import android.widget.Toast;

/**
 * Failure path of Audio596290's track-info lookup, written as a Runnable so the screen can post it
 * to a handler.
 */
final class Audio596290_ShowInfoError
  implements Runnable
{
  final Audio596290 activity;

  Audio596290_ShowInfoError(Audio596290 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio596290.DIALOG_ID_GETTING_TRACK_INFO);
    // The progress dialog is removed first so the message is not hidden behind it.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
