/*
 * Starts the safe client on a background thread and relays each status report from that thread to
 * the caller's SafeCilentResponseHandle, on the thread that created this object, through a
 * Handler. Every failure state reaches the caller as CODE_ERROR with the report's text. Every
 * other state is passed through as its own code.
 */
package com.ralvalor.vpnclient;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class SafeClientTool {
	
	public static final int CODE_ERROR = 101;
	public static final int CODE_SUCCESS = 102;

	private Activity activity = null;
	private SafeCilentResponseHandle responseHandle;
	private final int safeType ;
	
	/**
	 * 构造方法，初始化相关参数
	 * @param activity 上下文
	 * @param safeType 安全客户端类型
	 * @param responseHandle 接口返回方法，
	 */
	public SafeClientTool(Activity activity, int safeType, SafeCilentResponseHandle responseHandle){
				
		this.activity= activity;
		this.responseHandle = responseHandle;
		this.safeType = safeType;

	}
	

	/**
	 * 该用法为启动安全客户端方法
	 */
	public void startConnect(){
		
		// Runs on the worker thread, so the state and text are copied into a Message right away,
		// because VPNConnect reuses one response object for every report.
		VPNConnect vpnConnect = new VPNConnect(activity, safeType,new VPNConnect.StartSafeClientCallBack(){

			@Override
			public void sendMessage(SafeClientResponse msg) {

				Log.e("msg---->", msg.getDescription());
				
				if(msg.getState() == VPNConnect.ERROR_START_FAILURE 
						|| msg.getState() == VPNConnect.ERROR_AUTH_FAILURE 
						|| msg.getState() == VPNConnect.ERROR_CODE_FAILURE 
						|| msg.getState() == VPNConnect.ERROR_CODE_TIMEOUT){
					
					Message msgs = handler.obtainMessage();
					msgs.obj = msg.getDescription();
					msgs.what = CODE_ERROR;
					handler.sendMessage(msgs);
					
					return;
				}
				
				Message msgs = handler.obtainMessage();
				msgs.what = msg.getState();
				msgs.obj = msg.getDescription();
				handler.sendMessage(msgs);

			}});
		
		Thread thread = new Thread(vpnConnect);
		thread.start();
		
	}
	
	
	/**
	 * It is created during construction, so it is bound to the Looper of the constructing thread,
	 * which must have one.
	 */
	private Handler handler = new Handler(){


		@Override
		public void dispatchMessage(Message msg) {
			
			String msgTip = "";

			switch(msg.what){
			
				case CODE_ERROR:
					
							
							msgTip = "安全服务启动失败，请检查网络是否连接正常！"; 
					
							if(msg.obj!=null)
								msgTip = (String)msg.obj;
							
							if(responseHandle!=null){
								responseHandle.safeCilentHanledError(CODE_ERROR,msgTip);
							}
					
				break;
			
				default:
							
							msgTip = (String)msg.obj;

							if(responseHandle!=null){
								responseHandle.safeClientHandleSucceed(msg.what, msgTip);
							}
						
					break;
			
			
			}

		}
		
	};

	
	/**
	 * 该用法为停止安全客户端
	 */
	public void closeSafeClient(){
		
		// Picks the stop action from VPNConnect's static mode, which the most recently built
		// VPNConnect set.
		VPNConnect.stopVPNService(activity);
		
	}
	

		
	
	
	

}
