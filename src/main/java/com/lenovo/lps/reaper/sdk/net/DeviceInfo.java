/*
 * Answers per-field questions about the device from the telephony and connectivity services of the
 * context held by SdkContext, from the build version and from the file system. Each getter looks
 * its service up anew, so the class keeps no state. Each falls back to an empty or zero answer
 * ("", 0 or "0") while SdkContext has no context.
 */
package com.lenovo.lps.reaper.sdk.net;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.util.CommonUtils;

import java.io.File;

/**
 * Carrier, country, access and system facts of the device, sent with the initial event.
 */
public final class DeviceInfo {

    /**
     * Null while SdkContext has no context yet; callers then give their fallback value.
     */
    private TelephonyManager telephony() {
        Context context = SdkContext.getInstance().getContext();
        return context == null ? null
                : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** The network operator's name. */
    public String getCarrier() {
        TelephonyManager tm = telephony();
        return tm == null ? "" : tm.getNetworkOperatorName();
    }

    /** The mobile country code, 0 when unknown. */
    public int getCountryCode() {
        TelephonyManager tm = telephony();
        String operator = tm == null ? null : tm.getNetworkOperator();
        try {
            // The operator string starts with the three-digit mobile country code: "46001" gives
            // 460, and a shorter or non-numeric string gives 0.
            return operator != null && operator.length() >= 3 ? Integer.parseInt(operator.substring(0, 3)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** "1" when mobile data is connected. */
    @SuppressWarnings("deprecation")
    public String getMobileAccessFlag() {
        Context context = SdkContext.getInstance().getContext();
        if (context == null) {
            return "0";
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the mobile network by type rather than for the active network, so the flag
        // follows mobile data whatever network is active.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected() ? "1" : "0";
    }

    /** "1" when the phone state may be read. */
    public String getMobileInfoFlag() {
        Context context = SdkContext.getInstance().getContext();
        return context != null && CommonUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE) ? "1" : "0";
    }

    public String getTimeZone() {
        return SdkContext.getInstance().getTimezone();
    }

    /** 1 when an su binary is present. */
    public int getRootFlag() {
        // Checks only these two paths; either one existing gives 1.
        return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists() ? 1 : 0;
    }

    /**
     * The platform API level, e.g. 28 on a device running API 28.
     */
    public int getSystemState() {
        return Build.VERSION.SDK_INT;
    }

    public String getSystemSubState() {
        return Build.VERSION.INCREMENTAL;
    }
}
