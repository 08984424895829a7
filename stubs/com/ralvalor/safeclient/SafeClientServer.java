package com.ralvalor.safeclient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the security client app: a small TCP server on 127.0.0.1, not the real client.
 * VPNSTART and GETSTATUS get the next of the given replies (the last one repeats, GBK-encoded,
 * no line ending); GETSTATUS before VPNSTART or after VPNSTOP gets STOPPED. GETCARDID and GETCERT
 * hand out the card's id and certificate. One connection is served at a time.
 *
 * Run: java com.ralvalor.safeclient.SafeClientServer PORT CARD_ID CERT_FILE REPLY...
 */
public class SafeClientServer extends Thread {

	private final ServerSocket server;
	private final String cardId;
	private final byte[] cert;
	private final String[] replies;
	private int next;
	private boolean started;

	/** Listens at once; port 0 takes a free one. */
	public SafeClientServer(int port, String cardId, byte[] cert, String... replies) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.cardId = cardId;
		this.cert = cert;
		this.replies = replies;
		setDaemon(true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket client = server.accept()) {
				serve(client.getInputStream(), client.getOutputStream());
			} catch (IOException e) {
				// the server was closed, or the client went away
			}
		}
	}

	private void serve(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[256];
		int len;
		while ((len = in.read(buf)) > 0) {
			String command = new String(buf, 0, len, "GBK").trim();
			byte[] reply;
			if (command.equals("GETCERT")) {
				reply = cert;
			} else {
				reply = answer(command).getBytes("GBK");
			}
			out.write(reply);
			out.flush();
		}
	}

	private String answer(String command) {
		switch (command) {
			case "VPNSTART":
				started = true;
				return nextReply();
			case "GETSTATUS":
				return started ? nextReply() : "STOPPED";
			case "VPNSTOP":
				started = false;
				return "OK";
			case "GETCARDID":
				return cardId;
			default:
				return "ERROR unknown command";
		}
	}

	private String nextReply() {
		return replies[Math.min(next++, replies.length - 1)];
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("usage: SafeClientServer PORT CARD_ID CERT_FILE REPLY...");
			System.exit(2);
		}
		String[] replies = new String[args.length - 3];
		System.arraycopy(args, 3, replies, 0, replies.length);
		new SafeClientServer(Integer.parseInt(args[0]), args[1],
				Files.readAllBytes(Paths.get(args[2])), replies).run();
	}

}
