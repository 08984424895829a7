/*
 * Launches the external safe client for the chosen mode, then talks to it over a local socket on
 * the thread that runs this object. It retries the connection, sends VPNSTART, and polls GETSTATUS
 * until the channel is up, fails or times out, reporting each step through
 * StartSafeClientCallBack. The mode is kept in a static field, which ties the static stop method
 * to whatever mode the last instance was built with.
 */
package com.ralvalor.vpnclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class VPNConnect implements Runnable {
	public interface StartSafeClientCallBack {
		void sendMessage(SafeClientResponse msg);
	}
	
	/**
	 * These are defaults only; connect overwrites IP and PORT from VPNConfig for the current mode.
	 */
	private String IP = "127.0.0.1";

	private int PORT = 3001;

	private int PORT_TUN = 3003;

	private Context context;
	private StartSafeClientCallBack sender;

	/** 连接安全通道服务失败 */
	public static final int ERROR_CODE_FAILURE = -101;
	/** 连接超时 */
	public static final int ERROR_CODE_TIMEOUT = -102;
	/** 安全通道启动失败 */
	public static final int ERROR_START_FAILURE = -103;
	/** 设备认证失败 */
	public static final int ERROR_AUTH_FAILURE = -104;

    /** 安全通道初始化过程*/
	private final int STATE_CODE_INIT = 20;
	/** 安全通道设备认证*/
	private final int STATE_AUTH = 30;
	/** 安全通道设备状态上报过程 */
	private final int STATE_DEVICE_REPORT = 40;
	/** 安全通道已经建立*/
	private final int STATE_SUCCESS = 100;
	
	/**
	 * One object is reused for every report, so a receiver must read its values before the next
	 * report arrives.
	 */
	private SafeClientResponse msg = new SafeClientResponse();// 消息对象

	private static final String DEFAULT_PIN = "111111";
	
	public static final int SAFE_TYPE_TRANSMIT = 0;  //传输模式的安全模式
	public static final int SAFE_TYPE_TUNNEL = 1;    //隧道模式的安全模式
	
	/**
	 * This is static and overwritten by each constructor; stopVPNService reads it to choose how to
	 * stop.
	 */
	public static int SAFE_TYPE = 0;

	public VPNConnect(Context context,int safeType, StartSafeClientCallBack sender) {
		this.context = context;
		this.sender = sender;
		SAFE_TYPE = safeType;
	}

	/**
	 * 调用安全客户端服务，此处只是启动安全客户端，具体服务由安全客户端提供
	 */
	private void startVPNService() {
		
		
		if (context != null) {
			
			if(SAFE_TYPE == SAFE_TYPE_TRANSMIT){
				String safePin = "";
				// safePin is always empty here, so DEFAULT_PIN is always sent.
				if (TextUtils.isEmpty(safePin)) {
					safePin = DEFAULT_PIN;
				}
				Intent intent = new Intent();
				intent.setClassName("com.ralvalor.safeclient",
						"com.ralvalor.safeclient.VpnService");
				intent.putExtra("SafePin", safePin);
				// Transmit mode starts a service in the client package and passes the PIN as the
				// SafePin extra.
				context.startService(intent);
			}
						
			else if(SAFE_TYPE == SAFE_TYPE_TUNNEL){
				
				ComponentName componentName = new ComponentName(
						"com.ralvalor.safeclient.tun",
						"com.ralvalor.safeclient.tun.StartVpnActivity");
				try {
					Intent intent = new Intent();
					// Android requires this flag to start an activity from a context that is not
					// an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
				    intent.setComponent(componentName);
				    context.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		} else {
			Toast.makeText(context, "句柄无效，启动服务失败！", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * 该方法为结束安全客户端方法调用
	 * @param context 上下文信息
	 */
	public static void stopVPNService(Context context) {
		
		if (context != null) {
			
			if(SAFE_TYPE == SAFE_TYPE_TRANSMIT){
				Intent intent = new Intent();
				intent.setClassName("com.ralvalor.safeclient",
						"com.ralvalor.safeclient.VpnService");
				context.stopService(intent);
			}
			
			else if(SAFE_TYPE == SAFE_TYPE_TUNNEL){
				Intent intent = new Intent();			
				intent.setAction("com.ralvalor.safeclient.action.STOP_SERVICE");
				context.sendBroadcast(intent);
			}
			
			Log.e("safeClient","安全网络服务已经关闭");
		} else {
			Toast.makeText(context, "句柄无效，启动服务失败！", Toast.LENGTH_LONG)
					.show();
		}
	}

	private void connect() {
		
		startVPNService();
		
		byte[] vpnstate = new byte[100];
		int vpnstatelen = 0;
		// It stays null if SAFE_TYPE matches neither mode; the connect call below then throws, and
		// that is reported as ERROR_CODE_FAILURE.
		VPNSocket vpnCS = null ;
		
		if (SAFE_TYPE == SAFE_TYPE_TRANSMIT) {

			IP = VPNConfig.TRANSMIT_IP;
			PORT = VPNConfig.TRANSMIT_PORT;
			
			vpnCS = new VPNSocket(IP, PORT);
		}

		else if (SAFE_TYPE == SAFE_TYPE_TUNNEL) {

			IP = VPNConfig.TUNNEL_IP;
			PORT = VPNConfig.TUNNEL_PORT;
			
			vpnCS = new VPNSocket(IP, PORT);
		}
	
		
		// 1，连接vpn服务
		try {
			int nres = vpnCS.connect();
			Log.e("safeClient", nres + "");
			
			// Retries once a second while connect returns nonzero, and gives up with
			// ERROR_CODE_FAILURE once more than 20 seconds have passed.
			long ctime = System.currentTimeMillis();

			while (nres != 0) {
				
				if (System.currentTimeMillis() - ctime > 1000 * 20) {
					msg.setState(ERROR_CODE_FAILURE);
					msg.setDescription("连接vpn服务失败！");
					sender.sendMessage(msg);
					return;
				}
				try {
					Thread.sleep(1000);
				} catch (Exception ee) {
					
				}
				
				nres = vpnCS.connect();
			}

			if (nres == 0) {

				// 2,发送"VPNSTART"启动vpn信号
				vpnCS.sendData("VPNSTART");
				vpnstatelen = vpnCS.recvData(vpnstate);

				// Only the bytes that recvData reported are decoded, using the platform default
				// charset.
				String state = new String(vpnstate, 0, vpnstatelen);

				if (!state.startsWith("OK")) {
					msg.setState(ERROR_START_FAILURE);
					msg.setDescription("vpn连接启动失败！");
					sender.sendMessage(msg);
					return;
				}

				// Restarts the clock so the 30-second status budget counts from the VPNSTART
				// reply.
				ctime = System.currentTimeMillis();
				
				
				// 3,发送"GETSTATUS"查询vpn状态
				
				if(state.startsWith("OK 100")){
					
					msg.setState(STATE_SUCCESS);
					msg.setDescription("安全通道已经建立");
					sender.sendMessage(msg);

					return;
				}

				// Each pass first checks the previous reply for failure or timeout, then asks for
				// the status again; a reply matching no known prefix just loops.
				while (!state.startsWith("OK 100")) {

					if (state.startsWith("FAILED")) {

						String[] temp = state.split(" ");
						// Skips the first two space-separated tokens and the space after each, so
						// for a reply starting with FAILED 7 the reason is decoded as GBK from
						// byte 9 onward.
						int len = temp[0].length() + 1 + temp[1].length() + 1;
						String msgTp = new String(vpnstate, len, vpnstatelen - len,"GBK");
						msg.setState(ERROR_AUTH_FAILURE);
						msg.setDescription("vpn认证失败，失败原因：" + msgTp);
						sender.sendMessage(msg);
						break;
					}

					if (System.currentTimeMillis() - ctime > 1000 * 30) {
						msg.setState(ERROR_CODE_TIMEOUT);
						msg.setDescription("vpn连接建立超时！");
						sender.sendMessage(msg);
						break;
					}

					vpnCS.sendData("GETSTATUS");
					vpnstatelen = vpnCS.recvData(vpnstate);
					state = new String(vpnstate, 0, vpnstatelen);

					if (state.startsWith("OK 20")) {
						msg.setState(STATE_CODE_INIT);
						msg.setDescription("安全模块初始化中...");
						sender.sendMessage(msg);
						continue;
					}

					if (state.startsWith("OK 30")) {
						msg.setState(STATE_AUTH);
						msg.setDescription("正在进行安全认证...");
						sender.sendMessage(msg);
						continue;
					}

					if (state.startsWith("OK 40")) {
						msg.setState(STATE_DEVICE_REPORT);
						msg.setDescription("终端状态上报中...");
						sender.sendMessage(msg);
						continue;
					}

					if (state.startsWith("OK 100")) {
						msg.setState(STATE_SUCCESS);
						msg.setDescription("安全通道已经建立");
						sender.sendMessage(msg);
						break;
					} 

				}

			}
		} catch (Exception e) {
			// Any exception, including a failed send or receive, ends the attempt as
			// ERROR_CODE_FAILURE.
			msg.setState(ERROR_CODE_FAILURE);
			msg.setDescription("连接vpn服务失败！");
			sender.sendMessage(msg);
			e.printStackTrace();
		}finally{
			
			// This runs on every exit path, including the early returns.
			if(vpnCS!=null)
				vpnCS.close();
			
		}
	}

	@Override
	public void run() {
		connect();
	}

}
