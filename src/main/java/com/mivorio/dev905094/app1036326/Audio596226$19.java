package com.mivorio.dev905094.app1036326;

/**
 * Failure path: closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class Audio596226$19 implements Runnable {
    final com.mivorio.dev905094.app1036326.Audio596226 audio;

    Audio596226$19(com.mivorio.dev905094.app1036326.Audio596226 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Toast needs a Context, and the activity itself serves as one.
        android.widget.Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
