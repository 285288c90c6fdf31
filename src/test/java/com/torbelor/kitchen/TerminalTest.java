package com.torbelor.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.torbelor.kitchen.stubs.KitchenStart;

import org.junit.Test;

public class TerminalTest extends KitchenTestCase {
	@Test public void signingOutEndsTheSessionAndKeepsTheUsername() throws Exception {
		station();
		String[] session = TerminalSession.load(app());
		tap("3 号热菜"); waitFor("退出并切换账号？");
		tap("退出登录");
		assertTrue(waitUntil(() -> TerminalSession.load(app()) == null, 5000));
		assertTrue(waitUntil(() -> { try { return call(session, "GET", "/api/kitchen/stations", null) == 401; } catch (Exception e) { return false; } }, 5000));
		EditText account = (EditText) KitchenStart.views(app()).stream().filter(EditText.class::isInstance).findFirst().get();
		assertEquals("chef", account.getText().toString());
	}

	@Test public void lockTaskStartsOnlyWherePermitted() {
		open();
		assertFalse(KitchenStart.lockTaskOn(app()));
		KitchenStart.lockTask(app(), true); controller.pause().resume();
		assertTrue(KitchenStart.lockTaskOn(app()));
	}

	@Test public void aReturningNetworkRestoresTheSession() {
		station(); close();
		server.network(false); open(); KitchenStart.step(500);
		server.network(true); KitchenStart.networkAvailable(app());
		assertTrue(waitUntil(() -> texts().contains("3 号热菜"), 3000));
	}
}
