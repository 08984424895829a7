/*
 * Receives connection progress, failures with code and message, and success.
 */
package com.ralvalor.vpnclient;

import com.ralvalor.sslvpn.api.VpnState;

public interface VpnCallBack {
    public void onConnect(VpnState vpnState);//连接中

    public void onError(int code, String errorMsg);//连接失败

    public void onSuccess();//连接成功
}
