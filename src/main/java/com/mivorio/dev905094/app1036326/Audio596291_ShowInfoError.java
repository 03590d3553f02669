package com.mivorio.dev905094.app1036326;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that track info could not be fetched.
 */
final class Audio596291_ShowInfoError implements Runnable
{
    final Audio596291 activity;
    
    Audio596291_ShowInfoError(final Audio596291 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Posted from onPrepareDialog, so it runs after the progress dialog is up and can remove
        // it.
        this.activity.removeDialog(Audio596291.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
