/*
 * Tests VpnClientTool through the VpnStandard classes, which reach a local SafeClientServer at the
 * port given in the sslvpn.port system property. Callbacks are recorded as strings: "connect",
 * "success" or "code message". The checks cover the event order on success, failure, timeout and a
 * missing client, getStatus before and after stop, and the card data read from card.der.
 */
package com.ralvalor.vpnclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import com.ralvalor.safeclient.SafeClientServer;
import com.ralvalor.sslvpn.api.VpnState;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnClientToolTest {

	private final VpnClientTool tool = VpnClientTool.getInstance(RuntimeEnvironment.getApplication());
	private final List<String> events = new ArrayList<>();
	private final VpnCallBack callBack = new VpnCallBack() {
		@Override
		public void onConnect(VpnState vpnState) {
			events.add("connect");
		}

		@Override
		public void onError(int code, String errorMsg) {
			events.add(code + " " + errorMsg);
		}

		@Override
		public void onSuccess() {
			events.add("success");
		}
	};
	private SafeClientServer server;

	private void serve(String... replies) throws Exception {
		server = Harness.server(replies);
		// VpnStandard reads this property on every request, so setting it after the tool exists
		// still redirects it.
		System.setProperty("sslvpn.port", String.valueOf(server.getPort()));
	}

	@After
	public void tearDown() throws Exception {
		// noClientReportsNotInstalled never calls serve, so server may be null.
		if (server != null)
			server.close();
	}

	@Test
	public void startReportsConnectingThenSuccess() throws Exception {
		serve("OK", "OK 20", "OK 30", "OK 40", "OK 100");
		tool.startVpnClient(callBack);
		Harness.idleUntil(() -> events.contains("success"));
		// Exactly these two events are asserted, so the 20, 30 and 40 replies must not add events
		// of their own.
		assertEquals(Arrays.asList("connect", "success"), events);
	}

	@Test
	public void statusFollowsStartAndStop() throws Exception {
		// "OK 100" is mapped by VpnStandard to status code 0. Before VPNSTART the server answers
		// STOPPED, which maps to -1.
		serve("OK", "OK 100");
		assertStatusNotConnected();
		tool.startVpnClient(callBack);
		Harness.idleUntil(() -> events.contains("success"));
		assertEquals(0, tool.getStatus().getCode());
		tool.stopVpnClient();
		assertStatusNotConnected();
	}

	/**
	 * Codes 0 (connected) and 1 (connecting) are the only ones that count as connected or in
	 * progress. For example, a STOPPED reply or no answer at all gives -1.
	 */
	private void assertStatusNotConnected() {
		int code = tool.getStatus().getCode();
		assertNotEquals(0, code);
		assertNotEquals(1, code);
	}

	@Test
	public void clientFailureReportsItsReason() throws Exception {
		serve("OK", "OK 20", "FAILED 3 证书已吊销");
		tool.startVpnClient(callBack);
		// "FAILED 3 reason" becomes VpnState code 2 with the reason alone, so the callback gets "2
		// 证书已吊销", and the client's 3 is dropped.
		Harness.idleUntil(() -> events.contains("2 证书已吊销"));
		assertEquals("2 证书已吊销", events.get(events.size() - 1));
	}

	@Test
	public void timeoutWhileConnectingEndsWithConnect() throws Exception {
		// The replies stop at "OK 20", which repeats, so the status stays at code 1 (connecting)
		// until the timeout.
		serve("OK", "OK 20");
		long start = System.currentTimeMillis();
		// Timeouts below five seconds wait five seconds.
		tool.startVpnClient(1000, callBack);
		// The 7 s wait leaves room beyond the five-second minimum timeout. The test then requires
		// at least one event, all of them "connect".
		Harness.idleUntil(() -> System.currentTimeMillis() - start > 7000);
		assertEquals(Collections.nCopies(events.size(), "connect"), events);
		assertNotEquals(0, events.size());
	}

	@Test
	public void noClientReportsNotInstalled() throws Exception {
		// The port is bound and then released, so nothing listens on it and VPNSTART gets no
		// answer, making start return -2.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("sslvpn.port", String.valueOf(closed.getLocalPort()));
		}
		tool.startVpnClient(callBack);
		// No looper idling happens before this check, so the not-installed error must be reported
		// synchronously.
		assertEquals(Arrays.asList("-2 安全客户端未安装"), events);
	}

	@Test
	public void cardIdAndCertificateComeFromTheCard() throws Exception {
		serve("OK");
		assertEquals("CARD0001", tool.getCardID());
		// The serial number is read from card.der and written in lowercase hex by
		// BigInteger.toString(16).
		assertEquals("1a2b3c4d5e", tool.getDefaultCertSN());
		// GETCERT returns the raw DER bytes, and the tool hands them out as Base64 text.
		assertArrayEquals(Harness.card(), Base64.decode(tool.getDefaultCert(), Base64.DEFAULT));
	}

}
