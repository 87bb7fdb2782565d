/*
 * Static helpers that tests call in setup before starting the tracker. online fakes both the
 * background-data property and the active network through Robolectric shadows, and later calls
 * overwrite earlier ones. server hands back the one shared ReportServer after reset, so request
 * counts and configured responses from earlier tests do not carry over.
 */
package com.lenovo.lps;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lenovo.lps.standin.ReportServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

/** Puts the Robolectric device in the state a user's device is in when the service runs. */
public final class TestDevice {
    private TestDevice() {
    }

    /** Background data on, and the device on Wi-Fi or on LTE. */
    public static void online(boolean wifi) {
        // Network readiness is judged partly from this property, so it has to be true or every
        // send is held back.
        ShadowSystemProperties.override("persist.sys.backgrounddata", "true");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Wi-Fi uses subtype 0 and mobile uses TYPE_MOBILE with LTE. The network is marked
        // available and connected, which is the state the network checks accept as online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                wifi ? 0 : TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
    }

    /** The server stand-in on 127.0.0.1, started and emptied. */
    public static ReportServer server() throws Exception {
        // The instance is shared across tests, so reset must come before any test counts requests.
        ReportServer server = ReportServer.shared();
        server.reset();
        return server;
    }
}
