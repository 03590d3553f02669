package com.mivorio.dev905094.app1036326;

import android.widget.Toast;

/**
 * Failure path: closes the progress dialog and shows a long toast.
 */
final class Audio596226_ShowInfoError implements Runnable {
    final Audio596226 activity;

    Audio596226_ShowInfoError(Audio596226 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removing the dialog, rather than dismissing it, makes the next showDialog build it anew
        // through onCreateDialog.
        activity.removeDialog(Audio596226.DIALOG_GETTING_TRACK_INFO);
        // Toast needs a Context, and the activity itself serves as one.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
