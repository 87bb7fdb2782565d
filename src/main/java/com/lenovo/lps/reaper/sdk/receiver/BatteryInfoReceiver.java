/*
 * Turns each battery broadcast into the send-blocked flag of SdkContext. The flag is rewritten on
 * every broadcast, so it follows the latest level and plug state.
 */
package com.lenovo.lps.reaper.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.lenovo.lps.reaper.sdk.config.ConfigManager;
import com.lenovo.lps.reaper.sdk.context.SdkContext;

/**
 * On battery changes, blocks sending while the battery is unplugged and below the BatteryCtrl
 * limit (per cent), and unblocks it otherwise.
 */
public class BatteryInfoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // Scales the level to per cent: level 30 of scale 60 gives 50, and a scale of 0 or below
        // takes the level as it is. With a limit of 50, an unplugged 49 blocks sending and 50 does
        // not.
        int percent = scale > 0 ? level * 100 / scale : level;
        SdkContext.getInstance().setSendBlocked(
                !plugged && percent < ConfigManager.getInstance().getBatteryLimit());
    }
}
