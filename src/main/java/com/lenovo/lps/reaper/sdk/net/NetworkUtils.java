/*
 * Reads the active network through ConnectivityManager, using the context held by SdkContext, and
 * turns it into availability, the type codes of the class comment, or the raw platform type and
 * subtype. Every method queries anew and treats a missing context or a missing active network as
 * none. isNetworkReady adds the background-data switch from CommonUtils on top of
 * isNetworkAvailable.
 */
package com.lenovo.lps.reaper.sdk.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lenovo.lps.reaper.sdk.context.SdkContext;
import com.lenovo.lps.reaper.sdk.util.CommonUtils;

/**
 * The state of the active network. Network type codes: 0 none, 2 Wi-Fi, 3 3G/4G, 4 2G.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Null without a context, without a connectivity service, or without an active network.
     */
    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetwork() {
        Context context = SdkContext.getInstance().getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /** Available, and background data is allowed. */
    public static boolean isNetworkReady() {
        return isNetworkAvailable() && CommonUtils.isBackgroundDataEnabled();
    }

    @SuppressWarnings("deprecation")
    public static int getNetworkType() {
        NetworkInfo info = getActiveNetwork();
        // A network that exists but is not connected, e.g. one still connecting, counts as none.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 2;
        }
        // Any other type, e.g. Ethernet, gives 0 even though it is connected.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 0;
        }
        // Only the listed older subtypes give the 2G code 4; every other mobile subtype, LTE and
        // unknown included, gives 3.
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
        case TelephonyManager.NETWORK_TYPE_GSM:
            return 4;
        default:
            return 3;
        }
    }

    /** The active network's type, -1 without one. */
    @SuppressWarnings("deprecation")
    public static int getNetworkStatus() {
        NetworkInfo info = getActiveNetwork();
        // Unlike getNetworkType, this needs no connection: a disconnected active network still
        // gives its type.
        return info == null ? -1 : info.getType();
    }

    /** The active network's subtype, 0 (unknown) without one. */
    @SuppressWarnings("deprecation")
    public static int getNetSubType() {
        NetworkInfo info = getActiveNetwork();
        return info == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : info.getSubtype();
    }
}
