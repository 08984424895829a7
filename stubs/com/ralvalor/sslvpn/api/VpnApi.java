package com.ralvalor.sslvpn.api;

/**
 * Stand-in for the security client SDK's interface, with the calls VpnClientTool makes.
 */
public interface VpnApi {
    /** @return 0 when started, -2 when the security client is not installed */
    int start();

    void stop();

    VpnState getStatus();

    String getCardID();

    String getDefaultCertSN();

    byte[] getDefaultCert();
}
