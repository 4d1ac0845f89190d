/*
 * Reinstalls the sync and clean-up alarms after the device finishes booting.
 */
package com.lorvivio.android.newsplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // A null action throws here and is caught with everything else below, so this receiver
            // never throws.
            if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                AppHelper.schedule(context);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
