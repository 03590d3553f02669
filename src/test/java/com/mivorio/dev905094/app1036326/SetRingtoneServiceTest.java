/*
 * Checks SetRingtoneService by calling its onHandleIntent directly with an asset AudioItem from
 * Audio596250's folder and an alarm ringtone type. The test then idles the main looper and
 * inspects the local broadcasts and the system default alarm URI. A missing file leaves no alarm
 * set and sends ERROR. A real asset is copied into the MediaStore, set as the alarm and announced
 * with RINGTONE_SET.
 */
package com.mivorio.dev905094.app1036326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * One prefix serves both the extra keys and the broadcast actions.
     */
    private static final String PREFIX = "com.mivorio.dev905094.app1036326.SetRingtoneService.";
    private static final String FOLDER = "Audio596250/playlist_1036326_905094_596250";
    private final List<String> actions = new ArrayList<>();

    private void set(SetRingtoneService service, String uri, int type) {
        // The item's uri is a bare file name, which the service resolves inside FOLDER; the size
        // check below depends on that.
        service.onHandleIntent(new Intent().putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Chime", "", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER).putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Idling delivers the broadcast the service posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsTheTrackAsAlarmAndBroadcasts() throws Exception {
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { actions.add(intent.getAction()); }
        }, filter);
        set(service, "missing.wav", RingtoneManager.TYPE_ALARM);
        // A missing asset must not change the alarm, which is still unset at this point.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM));
        set(service, "track_1.wav", RingtoneManager.TYPE_ALARM);
        // Broadcasts are recorded in order: the failed attempt first, then the successful one.
        assertEquals("[" + PREFIX + "ERROR, " + PREFIX + "RINGTONE_SET]", actions.toString());
        // the alarm sound is the track's copy in the MediaStore
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_ALARM);
        // available() on both streams compares byte counts, which shows that the MediaStore copy
        // is as large as the asset.
        assertEquals(service.getAssets().open(FOLDER + "/track_1.wav").available(), service.getContentResolver().openInputStream(alarm).available());
    }
}
