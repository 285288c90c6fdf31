package com.torbelor.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.torbelor.kitchen.stubs.KitchenStart;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;

public class SessionTest extends KitchenTestCase {
	private SharedPreferences stored() { return app().getSharedPreferences("torbelor-kitchen-session", 0); }

	@Test public void aNewActivityRestoresTheEncryptedSession() {
		station();
		String[] saved = TerminalSession.load(app());
		assertEquals("chef", saved[2]); assertTrue(saved[0].startsWith("hs_session="));
		assertFalse(new String(Base64.decode(stored().getString("session", ""), Base64.NO_WRAP), StandardCharsets.UTF_8).contains("hs_session"));
		close(); open();
		waitFor("已连接");
		assertTrue(texts().contains("3 号热菜"));
	}

	@Test public void anEndedSessionIsClearedOnRestore() {
		station(); close();
		server.expire("chef"); open();
		assertTrue(waitUntil(() -> TerminalSession.load(app()) == null, 5000));
		KitchenStart.step(500);
		assertTrue(texts().contains("登录")); assertFalse(texts().contains("3 号热菜"));
	}

	@Test public void aFailedRestoreIsRetriedAfterEightSeconds() {
		station(); close();
		server.network(false); open(); KitchenStart.step(500);
		server.network(true); KitchenStart.step(1000);
		assertFalse(texts().contains("3 号热菜"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertTrue(waitUntil(() -> texts().contains("3 号热菜"), 3000));
	}

	@Test public void anUnreadableSessionIsErased() {
		open();
		stored().edit().putString("session", Base64.encodeToString(new byte[40], Base64.NO_WRAP)).commit();
		assertNull(TerminalSession.load(app()));
		assertFalse(stored().contains("session"));
	}
}
