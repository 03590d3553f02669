package com.mivorio.dev905094.app1036326;

import android.widget.Toast;

/**
 * Failure path for Audio596288. Its dialog ids are literals that must stay equal to the ones
 * Audio596288 uses.
 */
final class Audio596288_ShowInfoError
  implements Runnable
{
  final Audio596288 activity;

  Audio596288_ShowInfoError(Audio596288 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Dismisses the progress dialog before the long toast reports that track info could not be fetched.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
