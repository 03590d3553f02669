/*
 * Receives broadcasts and does nothing with them, because onReceive is empty.
 */
package com.mivorio.dev905094.app1036326;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
