package com.ralvalor.sslvpn.api;

import android.content.Context;

/**
 * Stand-in for the security client SDK's factory of vendor-specific clients.
 */
public class VpnManager {
    /** No vendor-specific client on this device: the caller falls back to VpnStandard. */
    public static VpnApi getVPNInstance(Context context) {
        return null;
    }
}
