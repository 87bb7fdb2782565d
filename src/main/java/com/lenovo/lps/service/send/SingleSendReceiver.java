/*
 * Starts SingleSendService whenever a broadcast arrives for this receiver, ignoring the intent's
 * action and extras.
 */
package com.lenovo.lps.service.send;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SingleSendReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, SingleSendService.class);
        context.startService(service);
    }
}
