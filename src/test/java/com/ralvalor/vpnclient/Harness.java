package com.ralvalor.vpnclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvalor.safeclient.SafeClientServer;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

/** What the tests share: the stand-in security client and waiting on the main looper. */
class Harness {

	static byte[] card() throws Exception {
		try (InputStream in = Harness.class.getResourceAsStream("/card.der")) {
			return in.readAllBytes();
		}
	}

	/** The stand-in security client on a free port, card CARD0001. */
	static SafeClientServer server(String... replies) throws Exception {
		SafeClientServer server = new SafeClientServer(0, "CARD0001", card(), replies);
		server.start();
		return server;
	}

	/** Runs what workers posted to the main looper until done holds, 15 s at most. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		} while (!done.getAsBoolean() && System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

}
