/*
 * Tests SafeClientTool against a local SafeClientServer that answers VPNSTART and then each
 * GETSTATUS with the next scripted reply. Each test points both VPNConfig ports at that server,
 * starts one connection type, runs the main looper until an event other than 20, 30 or 40 progress
 * arrives, and compares the recorded callback events. The success cases also check what the tool
 * launched and how closeSafeClient ends it. In transmit mode it starts a service with a PIN extra
 * and later stops that same service. In tunnel mode it starts an activity in a new task and later
 * sends a stop broadcast.
 */
package com.ralvalor.vpnclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralvalor.safeclient.SafeClientServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SafeClientToolTest {

	/**
	 * Expected success events as "code message", formatted by the handler below, for the replies
	 * OK 20, OK 30, OK 40 and OK 100.
	 */
	private static final List<String> PROGRESS = Arrays.asList("20 安全模块初始化中...",
			"30 正在进行安全认证...", "40 终端状态上报中...", "100 安全通道已经建立");

	/**
	 * JUnit builds a new instance for each test, so every test gets its own activity and an empty
	 * event list.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> events = new ArrayList<>();
	private SafeClientServer server;

	@After
	public void tearDown() throws Exception {
		// Every test calls connect, so server is set here.
		server.close();
	}

	/** Starts a connection of the given type against a stand-in giving these replies, until it ends. */
	private SafeClientTool connect(int safeType, String... replies) throws Exception {
		server = Harness.server(replies);
		// The ports are static and are overwritten by each test, so both connection types reach
		// the current server.
		VPNConfig.TRANSMIT_PORT = server.getPort();
		VPNConfig.TUNNEL_PORT = server.getPort();
		SafeClientTool tool = new SafeClientTool(activity, safeType, new SafeCilentResponseHandle() {
			@Override
			public void safeClientHandleSucceed(int code, String msg) {
				events.add(code + " " + msg);
			}

			@Override
			public void safeCilentHanledError(int error, String msg) {
				events.add(error + " " + msg);
			}
		});
		tool.startConnect();
		// The whole string must match, so "20 …", "30 …" and "40 …" keep waiting. "100 …" or "101
		// …" starts with 1, fails the match and ends the wait.
		Harness.idleUntil(() -> !events.isEmpty() && !events.get(events.size() - 1).matches("[234]0 .*"));
		return tool;
	}

	@Test
	public void transmitModeStartsTheServiceReportsProgressAndStopsIt() throws Exception {
		// The first "OK" answers VPNSTART and the rest answer successive GETSTATUS calls. The
		// server repeats the last reply once they run out.
		SafeClientTool tool = connect(VPNConnect.SAFE_TYPE_TRANSMIT, "OK", "OK 20", "OK 30", "OK 40", "OK 100");
		assertEquals(PROGRESS, events);
		ShadowApplication app = shadowOf(activity.getApplication());
		Intent started = app.getNextStartedService();
		assertEquals("com.ralvalor.safeclient.VpnService", started.getComponent().getClassName());
		assertEquals("111111", started.getStringExtra("SafePin"));

		tool.closeSafeClient();
		assertEquals(started.getComponent(), app.getNextStoppedService().getComponent());
	}

	@Test
	public void tunnelModeStartsTheActivityReportsProgressAndBroadcastsStop() throws Exception {
		SafeClientTool tool = connect(VPNConnect.SAFE_TYPE_TUNNEL, "OK", "OK 20", "OK 30", "OK 40", "OK 100");
		assertEquals(PROGRESS, events);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.ralvalor.safeclient.tun.StartVpnActivity", started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		tool.closeSafeClient();
		List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
		assertEquals("com.ralvalor.safeclient.action.STOP_SERVICE", broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void failedAuthenticationReportsTheGbkReason() throws Exception {
		// Authentication fails after one progress step, so only the 20 event precedes the 101
		// error, and that error carries the reason text that follows "FAILED 3".
		connect(VPNConnect.SAFE_TYPE_TRANSMIT, "OK", "OK 20", "FAILED 3 证书已吊销");
		assertEquals(Arrays.asList(PROGRESS.get(0), "101 vpn认证失败，失败原因：证书已吊销"), events);
	}

	@Test
	public void refusedStartReportsStartFailure() throws Exception {
		// VPNSTART itself is refused, so the only event is the 101 start failure, with no progress
		// events.
		connect(VPNConnect.SAFE_TYPE_TRANSMIT, "FAILED 1 busy");
		assertEquals(Arrays.asList("101 vpn连接启动失败！"), events);
	}

}
