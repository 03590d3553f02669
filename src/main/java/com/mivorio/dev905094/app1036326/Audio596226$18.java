package com.mivorio.dev905094.app1036326;

/**
 * Fallback that shows the info dialog with only the item's title and description and empty
 * metadata.
 */
final class Audio596226$18 implements Runnable {
    final com.mivorio.dev905094.app1036326.Audio596226 audio;
    final com.mivorio.dev905094.app1036326.AudioItem val$item;

    Audio596226$18(com.mivorio.dev905094.app1036326.Audio596226 audio, com.mivorio.dev905094.app1036326.AudioItem item) {
        this.audio = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        // Closes dialog 3 first so it is not left open under dialog 2.
        audio.removeDialog(3);
        com.mivorio.dev905094.app1036326.Audio596226.access$5300(audio);
        com.mivorio.dev905094.app1036326.Audio596226.access$5500(audio);
        audio.infoTitle = val$item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = val$item.description;
        com.mivorio.dev905094.app1036326.Audio596226.access$5100(audio);
        audio.infoDialogShown = true;
        audio.showDialog(2);
    }
}
