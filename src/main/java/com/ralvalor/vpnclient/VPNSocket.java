package com.ralvalor.vpnclient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP connection to the security client: one command out, one reply back.
 */
public class VPNSocket {

	private final String ip;
	private final int port;
	private Socket socket;

	public VPNSocket(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/**
	 * @return 0 once connected, -1 while nothing answers
	 */
	public int connect() {
		close();
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(ip, port), 1000);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public void sendData(String data) throws IOException {
		socket.getOutputStream().write(data.getBytes());
		socket.getOutputStream().flush();
	}

	/**
	 * Reads one reply into buf.
	 * @return its length, -1 when the client closed the connection
	 */
	public int recvData(byte[] buf) throws IOException {
		return socket.getInputStream().read(buf);
	}

	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
	}

}
