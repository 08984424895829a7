/*
 * Wraps one VpnApi in a lazily created singleton, taken from VpnManager or falling back to
 * VpnStandard. Starting a connection calls vpnApi.start() and, unless it returns -2, spawns a
 * thread that polls the status every half second until code 0 or the timeout. Poll outcomes reach
 * the VpnCallBack on the main thread through mainHandler. The isStart flag keeps a second polling
 * thread from starting while one is running.
 */
package com.ralvalor.vpnclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.ralvalor.sslvpn.api.VpnApi;
import com.ralvalor.sslvpn.api.VpnManager;
import com.ralvalor.sslvpn.api.VpnStandard;
import com.ralvalor.sslvpn.api.VpnState;

public class VpnClientTool {
    private static VpnClientTool instance;
    private VpnApi vpnApi;
    private VpnCallBack vpnCallBack;
    /**
     * Bound to the main looper at construction, so callbacks land on the UI thread whichever
     * thread built the tool.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final long DEFAULT_CONNECT_TIMEOUT = 5 * 1000;//连接超时时间，默认为5秒
    private boolean isStart;
    private VpnState result;

    private VpnClientTool(@NonNull Context context) {
        vpnApi = VpnManager.getVPNInstance(context);
        if (vpnApi == null) {
            vpnApi = new VpnStandard(context);
        }
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context is passed.
     */
    public static VpnClientTool getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (VpnClientTool.class) {
                if (instance == null) {
                    instance = new VpnClientTool(context);
                }
            }
        }
        return instance;
    }

    public VpnClientTool startVpnClient(@NonNull VpnCallBack callBack) {
        return startVpnClient(DEFAULT_CONNECT_TIMEOUT, callBack);
    }

    public VpnClientTool startVpnClient(long timeout, @NonNull VpnCallBack callBack) {
        if (vpnApi == null) {
            callBack.onError(-2, "安全客户端未安装");
        } else {
            // Only -2 aborts here; every other return value, including other errors, goes on to
            // status polling.
            int ret = vpnApi.start();
            if (ret == -2) {//安全客户端未安装
                callBack.onError(-2, "安全客户端未安装");
            } else {
                // Timeouts are raised to at least the default: 2000 ms becomes 5000 ms, while 8000
                // ms is kept.
                if (timeout <= DEFAULT_CONNECT_TIMEOUT) {
                    startVPN(DEFAULT_CONNECT_TIMEOUT, callBack);
                } else {
                    startVPN(timeout, callBack);
                }
            }
        }
        return instance;
    }

    public VpnClientTool stopVpnClient() {
        if (vpnApi != null) {
            vpnApi.stop();
        }
        return instance;
    }

    public VpnState getStatus() {
        VpnState vpnState = null;
        if (vpnApi != null) {
            vpnState = vpnApi.getStatus();
        }
        return vpnState;
    }

    public String getCardID() {
        String cardId = null;
        if (vpnApi != null) {
            cardId = vpnApi.getCardID();
        }
        return cardId;
    }

    public String getDefaultCertSN() {
        String certSN = null;
        if (vpnApi != null) {
            certSN = vpnApi.getDefaultCertSN();
        }
        return certSN;
    }

    public String getDefaultCert() {
        String base64Cert = null;
        if (vpnApi != null) {
            byte[] certBuf = vpnApi.getDefaultCert();
            if (certBuf != null) {
                // Base64.DEFAULT inserts line breaks into long output; null is returned when no
                // certificate is available.
                base64Cert = Base64.encodeToString(certBuf, Base64.DEFAULT);
            }
        }
        return base64Cert;
    }

    private void startVPN(final long timeout, final VpnCallBack callBack) {
        // Stored even while a poll is running, so a second start redirects that poll's remaining
        // callbacks without launching another thread.
        vpnCallBack = callBack;
        if (!isStart) {//当前未在连接中
            isStart = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long curTime = System.currentTimeMillis();
                    do {
                        //连接中
                        result = vpnApi.getStatus();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The read before the pause is discarded; only this status, taken after
                        // half a second, is used.
                        result = vpnApi.getStatus();
                        if (result.getCode() == 0) {
                            break;
                        }
                        final VpnState polled = result;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vpnCallBack.onConnect(polled);
                            }
                        });
                    } while (System.currentTimeMillis() - curTime <= timeout && result.getCode() != 0);
                    final VpnState last = result;
                    if (result.getCode() == 0) {
                        //连接成功
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                vpnCallBack.onSuccess();
                            }
                        });
                    } else if (result.getCode() == 1) {
                        //超时，仍在连接中
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // After the timeout, code 1 is reported as progress, so the caller
                                // gets neither success nor failure.
                                vpnCallBack.onConnect(last);
                            }
                        });
                    } else {
                        //连接失败
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any other code becomes error 2 carrying the status comment,
                                // distinct from -2 for a missing client.
                                vpnCallBack.onError(2, last.getComment());
                            }
                        });
                    }
                    // Cleared only after the final callback is posted, letting a later start
                    // launch a fresh polling thread.
                    isStart = false;
                }
            }).start();
        }
    }

    private void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
