package com.mivorio.dev905094.app1036326;

/**
 * Download callback bound to one activity and one item; a successful result is handed back to the
 * activity.
 */
final class Audio596226$16 implements com.mivorio.dev905094.app1036326.RemoteInfoTask.DownloadCallback {
    final com.mivorio.dev905094.app1036326.Audio596226 audio;
    final com.mivorio.dev905094.app1036326.AudioItem val$item;

    Audio596226$16(com.mivorio.dev905094.app1036326.Audio596226 audio, com.mivorio.dev905094.app1036326.AudioItem item) {
        this.audio = audio;
        val$item = item;
    }

    @Override
    public final void onDownloadComplete(com.mivorio.dev905094.app1036326.StreamInfo result) {
        com.mivorio.dev905094.app1036326.Audio596226.access$3300(audio, val$item, result);
    }

    @Override
    public final void onDownloadError(String message, int code) {
        // Only codes -3 and -1 store the message; every other error code is dropped. Case -1 is
        // last, so it has no fall-through.
        switch(code) {
            case -3: {
                audio.downloadError = message;
                break;
            }
            case -1: {
                audio.downloadError = message;
            }
        }
    }
}
