/*
 * Copies one track into the shared ringtone, notification or alarm folder, registers the copy with
 * the MediaStore and makes that entry the device default for the chosen type. The intent's extras
 * carry the item, its asset folder and the ringtone type, and the item decides whether the source
 * is read from the assets, a URL or a local file. The outcome is reported only through a local
 * broadcast whose action starts as the error action and changes to the success action once the
 * default is set, so any exception along the way leaves the error action in place.
 */
package com.mivorio.dev905094.app1036326;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, a remote file or a local file) to external storage, adds it to the
 * MediaStore and makes it the default for the type. Broadcasts RINGTONE_SET when done, ERROR
 * when it fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Both the extra keys and the broadcast actions are built from this prefix, so a sender and a
     * receiver must use the same prefix plus suffix.
     */
    private static final String PREFIX = "com.mivorio.dev905094.app1036326.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Runs on the IntentService's worker thread, one intent at a time, so the blocking network and
     * file copy below may run here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Assumes failure; only the path that reaches setActualDefaultRingtoneUri replaces it.
        String action = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // Ringtone is the default when the extra is absent, and any type other than alarm or
            // notification is filed under the Ringtones folder.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            InputStream in;
            // An empty or null folder opens the item's uri at the assets root; otherwise it is
            // joined under the folder, e.g. folder tones and uri bell.wav opens tones/bell.wav.
            if (item.isAsset()) {
                in = getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
            } else {
                in = item.isDownloadable() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
            }
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The uri's last path segment is both the stored file's name and the source of the
            // extension for the MIME lookup; with no known extension the type falls back to
            // audio/mpeg.
            String name = Uri.parse(item.uri).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            // Each flag is true only when type equals its own constant, so a type outside these
            // three leaves all of them false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            // From Android 10 the MediaStore places the file from RELATIVE_PATH; older versions
            // write the file directly and record its absolute path in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // the MediaStore places the file, and the app writes it through the MediaStore
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder and its parents when absent, before FileOutputStream
                // opens the file inside it.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            // Copies in 8192-byte chunks until read returns -1; both streams are closed even when
            // a read or write throws, and the exception still reaches the outer catch.
            try {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }
            // A null uri means the MediaStore gave no entry, so the copied file stays but the
            // error action is broadcast.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = PREFIX + "RINGTONE_SET";
            }
        } catch (Exception e) {
            // Every exception, including the one from a missing item extra, is only logged, so the
            // broadcast below still runs.
            e.printStackTrace();
        }
        // Sent exactly once per intent through LocalBroadcastManager, so only receivers inside
        // this app get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
