/*
 * Mutable static endpoints that VPNConnect reads to reach the local client in each mode.
 */
package com.ralvalor.vpnclient;

public class VPNConfig {
	
	/** 传输模式ip*/
	public static String TRANSMIT_IP = "127.0.0.1";
	/** 传输模式port*/
	public static int TRANSMIT_PORT = 3001;
	/** 隧道模式ip*/
	public static String TUNNEL_IP = "127.0.0.1";
	/** 隧道模式port*/
	public static int TUNNEL_PORT = 3001;

}
