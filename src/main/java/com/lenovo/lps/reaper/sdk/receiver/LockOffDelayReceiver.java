/*
 * Each user-present broadcast overwrites the lock-off time in SdkContext with the current epoch
 * ms; nothing else is kept, so only the latest unlock counts.
 */
package com.lenovo.lps.reaper.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.lps.reaper.sdk.context.SdkContext;

/**
 * On user present, notes the time: reports wait the lock-off delay from it.
 */
public class LockOffDelayReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SdkContext.getInstance().setLockOffTime(System.currentTimeMillis());
    }
}
