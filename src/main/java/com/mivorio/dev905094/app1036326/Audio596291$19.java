package com.mivorio.dev905094.app1036326;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio596291$19 implements Runnable
{
    final Audio596291 audio;
    
    Audio596291$19(final Audio596291 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Passing 1 as the duration means Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
