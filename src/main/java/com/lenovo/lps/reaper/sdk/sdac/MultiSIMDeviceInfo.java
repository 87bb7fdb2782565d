/*
 * Lazily created singleton that holds the telephony service and asks it for a slot's device id.
 * The per-slot call is looked up by name through ReflectUtils rather than called directly.
 */
package com.lenovo.lps.reaper.sdk.sdac;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Per-slot device ids of a multi-SIM phone.
 */
public final class MultiSIMDeviceInfo {

    private static MultiSIMDeviceInfo instance;
    private final TelephonyManager telephony;

    private MultiSIMDeviceInfo(Context context) {
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static synchronized MultiSIMDeviceInfo getInstance(Context context) {
        if (instance == null) {
            // Prefers the application context; the first caller's context fixes the instance for
            // all later calls.
            instance = new MultiSIMDeviceInfo(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * TelephonyManager.getDeviceId(slot), or null when the phone has none or it cannot be read.
     */
    public String getDeviceId(int slot) {
        if (telephony == null) {
            return null;
        }
        // The reflective result is cast to String, and a null result is passed through.
        return (String) ReflectUtils.invokeMethodWithArgs(telephony, "getDeviceId",
                new Class[] { int.class }, slot);
    }
}
