package com.mivorio.dev905094.app1036326;

/**
 * Track info callback that fills the info fields for the item and shows dialog 2 after closing
 * dialog 3.
 */
final class Audio596226$17 implements com.mivorio.dev905094.app1036326.InfoCallback {
    final com.mivorio.dev905094.app1036326.Audio596226 audio;
    final com.mivorio.dev905094.app1036326.AudioItem val$item;

    Audio596226$17(com.mivorio.dev905094.app1036326.Audio596226 audio, com.mivorio.dev905094.app1036326.AudioItem item) {
        this.audio = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(com.mivorio.dev905094.app1036326.TrackInfo info) {
        audio.removeDialog(3);
        com.mivorio.dev905094.app1036326.Audio596226.access$5300(audio);
        audio.infoTitle = val$item.title;
        // A null info still shows the dialog, with empty artist, album and year.
        if (info != null) {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The comment is always cleared, and the description always comes from the item rather
        // than the track info.
        audio.infoComment = "";
        audio.infoDescription = val$item.description;
        com.mivorio.dev905094.app1036326.Audio596226.access$5100(audio);
        // The flag is set before the dialog is shown. The access$5500 call here comes after it,
        // whereas the Runnable variant calls it earlier.
        audio.infoDialogShown = true;
        com.mivorio.dev905094.app1036326.Audio596226.access$5500(audio);
        audio.showDialog(2);
    }
}
