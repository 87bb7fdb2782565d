/*
 * Looks up a device identifier for a given SIM slot. It tries a per-slot helper first, then a
 * reflective per-slot call on the telephony service, and finally the default id, which ignores the
 * slot. An exception anywhere in the chain yields null.
 */
package com.lenovo.lps.reaper.sdk.sdac;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.lenovo.lps.reaper.sdk.util.Logger;

public final class DeviceIdProvider {
    
    public String getDeviceId(Context context, int slot) {
        String id = null;

        try {
            id = MultiSIMDeviceInfo.getInstance(context).getDeviceId(slot);

            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (id == null || id.length() == 0) {

                // Fall back to getDeviceIdGemini via reflection
                try {
                    // The reflection helper returns null when the telephony class declares no
                    // method of this name, so a missing method falls through to the next step.
                    id = (String) ReflectUtils.invokeMethodWithArgs(tm,
                            "getDeviceIdGemini", new Class[] {
                                int.class
                            }, slot);
                } catch (Exception e) {
                    Logger.e("DeviceDataImpl", e.getMessage());
                }
            }

            if (id == null || id.length() == 0) {
                // This last resort ignores the slot and returns the default device id.
                id = tm.getDeviceId();
            }

        } catch (Exception e) {
            Logger.logException(null, "", e);
            return null;
        }
        return id;
    }
}
