package com.ralvalor.sslvpn.api;

/**
 * Stand-in for the security client SDK's status: code 0 connected, 1 connecting, any other value
 * failed or not connected; the comment says why.
 */
public class VpnState {
    private final int code;
    private final String comment;

    public VpnState(int code, String comment) {
        this.code = code;
        this.comment = comment;
    }

    public int getCode() {
        return code;
    }

    public String getComment() {
        return comment;
    }
}
