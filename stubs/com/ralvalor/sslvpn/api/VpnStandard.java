package com.ralvalor.sslvpn.api;

import android.content.Context;

import com.ralvalor.vpnclient.VPNSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Stand-in for the security client SDK's standard client: it talks to the stand-in security client
 * (com.ralvalor.safeclient.SafeClientServer) on 127.0.0.1, at the port in the system property
 * sslvpn.port (3001 by default), one connection a call.
 */
public class VpnStandard implements VpnApi {
    /** Status code of a failed channel. */
    private static final int CODE_FAILED = 2;
    /** Status code when the channel is not started or the client does not answer. */
    private static final int CODE_NOT_CONNECTED = -1;

    private static final Charset GBK = Charset.forName("GBK");

    public VpnStandard(Context context) {
    }

    /** @return the reply, null when nothing answers */
    private byte[] request(String command) {
        VPNSocket socket = new VPNSocket("127.0.0.1", Integer.getInteger("sslvpn.port", 3001));
        try {
            if (socket.connect() != 0) {
                return null;
            }
            socket.sendData(command);
            byte[] buf = new byte[4096];
            int len = socket.recvData(buf);
            return len < 0 ? null : Arrays.copyOf(buf, len);
        } catch (IOException e) {
            return null;
        } finally {
            socket.close();
        }
    }

    private String requestText(String command) {
        byte[] reply = request(command);
        return reply == null ? null : new String(reply, GBK);
    }

    @Override
    public int start() {
        String reply = requestText("VPNSTART");
        if (reply == null) {
            return -2;
        }
        return reply.startsWith("OK") ? 0 : -1;
    }

    @Override
    public void stop() {
        requestText("VPNSTOP");
    }

    @Override
    public VpnState getStatus() {
        String reply = requestText("GETSTATUS");
        if (reply == null) {
            return new VpnState(CODE_NOT_CONNECTED, "安全客户端未连接");
        }
        if (reply.startsWith("OK 100")) {
            return new VpnState(0, reply);
        }
        if (reply.startsWith("OK")) {
            return new VpnState(1, reply);
        }
        if (reply.startsWith("FAILED")) {
            // FAILED <code> <reason>
            String[] parts = reply.split(" ", 3);
            return new VpnState(CODE_FAILED, parts.length > 2 ? parts[2] : reply);
        }
        return new VpnState(CODE_NOT_CONNECTED, reply);
    }

    @Override
    public String getCardID() {
        return requestText("GETCARDID");
    }

    @Override
    public byte[] getDefaultCert() {
        return request("GETCERT");
    }

    @Override
    public String getDefaultCertSN() {
        byte[] cert = getDefaultCert();
        if (cert == null) {
            return null;
        }
        try {
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert));
            return x509.getSerialNumber().toString(16);
        } catch (CertificateException e) {
            return null;
        }
    }
}
