/*
 * Starts the assistant as a foreground service on every broadcast it receives, which according to
 * its doc is the one sent after a device reboot.
 */
package com.samsung.rtlassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * RebootReceiver is called after device reboot.
 */

public class RebootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ContentValues", "#####################################################Boot completed");

        Intent serviceIntent = new Intent(context, AssistantService.class);
        context.startForegroundService(serviceIntent);
    }
}
