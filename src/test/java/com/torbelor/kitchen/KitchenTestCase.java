package com.torbelor.kitchen;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torbelor.kitchen.stubs.AndroidKeyStoreStandIn;
import com.torbelor.kitchen.stubs.KitchenServer;
import com.torbelor.kitchen.stubs.KitchenStart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs KitchenActivity under Robolectric against a fresh stand-in server on the port the app's host setting names. */
@RunWith(RobolectricTestRunner.class)
public abstract class KitchenTestCase {
	private static final int PORT = port();
	KitchenServer server;
	ActivityController<KitchenActivity> controller;

	private static int port() {
		String host = System.getProperty("kitchen.host");
		if (host != null) return Integer.parseInt(host.substring(host.lastIndexOf(':') + 1));
		try (ServerSocket socket = new ServerSocket(0)) { System.setProperty("kitchen.host", "http://127.0.0.1:" + socket.getLocalPort()); return socket.getLocalPort(); }
		catch (IOException e) { throw new UncheckedIOException(e); }
	}

	@Before public void startServer() throws IOException { AndroidKeyStoreStandIn.install(); server = new KitchenServer(PORT); server.pingMillis = 1000; }
	@After public void stopAll() { if (controller != null) controller.pause().stop().destroy(); server.stop(); }

	KitchenActivity open() { controller = Robolectric.buildActivity(KitchenActivity.class).setup(); return controller.get(); }
	void close() { controller.pause().stop().destroy(); }
	KitchenActivity app() { return controller.get(); }
	List<String> texts() { return KitchenStart.texts(app()); }
	int count(String text) { return Collections.frequency(texts(), text); }

	void signIn(String account, String password) {
		KitchenStart.type(app(), 0, account); KitchenStart.type(app(), 1, password); tap("登录");
		waitUntil(() -> !texts().contains("正在登录…") || texts().contains("选择工作台"), 10000);
	}
	/** Signs in as chef, whose one station opens at once, and waits for its stream. */
	void station() { open(); signIn("chef", "chef123"); waitFor("已连接"); }

	void tap(String text) { tap(text, 0); }
	void tap(String text, int nth) { assertNull(KitchenStart.tap(app(), text, nth)); }
	void waitFor(String text) { waitUntil(() -> texts().contains(text), 10000); assertTrue(text + " not in " + texts(), texts().contains(text)); }
	/** Lets the main looper and the clock run until the condition holds or the time is up. */
	boolean waitUntil(BooleanSupplier condition, long millis) {
		for (long waited = 0; !condition.getAsBoolean(); waited += 50) { if (waited >= millis) return false; KitchenStart.step(50); }
		return true;
	}

	/** Starts every pending line on screen, one tap at a time. */
	void startAll() {
		for (int left; (left = count("立即制作")) > 0;) { int before = left; tap("立即制作"); assertTrue(waitUntil(() -> count("立即制作") < before && texts().contains("已连接"), 10000)); }
	}

	/** Calls the server as another client holding the given session (cookie, csrf) would. */
	static int call(String[] session, String method, String path, JSONObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("kitchen.host") + path).openConnection();
		connection.setRequestMethod(method); connection.setRequestProperty("Cookie", session[0]); connection.setRequestProperty("X-CSRF-Token", session[1]);
		if (body != null) { connection.setDoOutput(true); try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
		try { return connection.getResponseCode(); } finally { connection.disconnect(); }
	}
}
