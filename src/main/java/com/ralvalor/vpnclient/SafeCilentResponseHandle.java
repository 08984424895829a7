package com.ralvalor.vpnclient;

/**
 * Both callbacks run on the thread that created SafeClientTool, through its Handler. Errors always
 * arrive with code 101.
 */
public interface SafeCilentResponseHandle {
	
	/**
	 * 该方法为安全客户端的执行成功方法，可处理安全客户端正常运行时返回信息，将code和msg做相应的UI界面处理
	 * @param code 当前是安全客户端的启动状态码，
	 * 正常情况提示：STATE_CODE_INIT(20)状态码表示安全通道初始化过程、STATE_AUTH(30)状态码表示安全通道设备认证、
	 * STATE_DEVICE_REPORT(40)状态码表示安全通道设备状态上报过程、
	 * STATE_SUCCESS(100)状态码表示安全通道已经建立 等
	 * @param msg 当前用户所调用函数的执行情况提示，可用Toast或状态栏做相应功能的提示
	 */	
	void safeClientHandleSucceed(int code,String msg);
	
	
	/**
	 * 该方法为安全客户端的执行失败方法，可做相应的处理
	 * @param error 当前错误状态码
	 * @param msg 当前用户所调用函数的执行错误提示
	 */	
	void safeCilentHanledError(final int error,String msg);
	

	
	

}
