package com.torbelor.kitchen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class StationTest extends KitchenTestCase {
	@Test public void severalStationsAreOfferedInASheet() {
		open(); signIn("lead", "lead123");
		waitFor("选择工作台");
		assertTrue(texts().containsAll(List.of("3 号热菜", "5 号冷菜", "返回登录")));
		tap("5 号冷菜");
		waitFor("已连接");
		assertTrue(texts().contains("5 号冷菜")); assertFalse(texts().contains("3 号热菜"));
	}

	@Test public void noStationSignsOutWithAMessage() {
		open(); signIn("idle", "idle123");
		waitFor("此账号没有可用工作台");
		assertTrue(waitUntil(() -> TerminalSession.load(app()) == null, 5000));
	}

	@Test public void leavingTheSheetSignsOut() {
		open(); signIn("lead", "lead123"); waitFor("选择工作台");
		tap("返回登录");
		assertTrue(waitUntil(() -> TerminalSession.load(app()) == null, 5000));
		assertFalse(texts().contains("选择工作台"));
		signIn("lead", "lead123"); waitFor("选择工作台");
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(waitUntil(() -> TerminalSession.load(app()) == null, 5000));
		assertTrue(texts().contains("登录"));
	}
}
