package com.torbelor.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.torbelor.kitchen.stubs.KitchenStart;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class QueueTest extends KitchenTestCase {
	@Test public void aNewOrderShowsWithoutATap() throws Exception {
		station();
		server.order("宫保鸡丁", "12", 2, "");
		waitFor("宫保鸡丁");
		KitchenStart.step(1500);
		assertTrue(texts().containsAll(List.of("宫保鸡丁", "×2", "已连接", "已点单  2")));
	}

	@Test public void offlineKeepsTheQueueAndTellsTheLastSync() throws Exception {
		server.order("宫保鸡丁", "12", 2, ""); station();
		server.network(false);
		waitFor("重连中");
		assertTrue(texts().stream().anyMatch(text -> text.matches("上次同步 \\d\\d:\\d\\d")));
		assertTrue(texts().contains("宫保鸡丁"));
	}

	@Test public void aStreamNeverReceivedSaysItCannotConnect() {
		open(); signIn("lead", "lead123"); waitFor("选择工作台");
		server.network(false); tap("5 号冷菜");
		waitFor("无法连接，恢复后自动刷新");
		assertTrue(texts().contains("重连中"));
	}

	@Test public void anExpiredStreamReturnsToLogin() {
		station();
		server.expire("chef");
		waitFor("登录已过期");
		assertTrue(waitUntil(() -> TerminalSession.load(app()) == null, 5000));
	}

	@Test public void stageTabsCountAndTellWhenEmpty() throws Exception {
		station();
		assertTrue(texts().containsAll(List.of("已点单  0", "制作中  0", "已完成  0", "暂无待做菜品")));
		tap("制作中  0"); waitFor("暂无制作中的菜品");
		tap("已完成  0"); waitFor("暂无完成记录");
		server.order("宫保鸡丁", "12", 2, ""); server.order("麻婆豆腐", "7", 1, "");
		waitFor("已点单  3");
		assertTrue(texts().contains("暂无完成记录"));
	}

	@Test public void dishCardsShowEachLine() throws Exception {
		server.order("宫保鸡丁", "12", 2, "少辣", Instant.now().minusSeconds(65));
		server.order("宫保鸡丁", "12", 1, ""); server.order("宫保鸡丁", "pickup", 1, ""); server.order("宫保鸡丁", "delivery", 1, ""); server.order("宫保鸡丁", "", 1, "");
		station();
		assertTrue(texts().containsAll(List.of("宫保鸡丁", "×6", "12 号桌", "2 份  ·  #0001", "备注 · 少辣", "加单", "自取 #0003", "外卖 #0004", "未注明桌号", "已等")));
		String timer = texts().stream().filter(text -> text.matches("01:0\\d")).findFirst().get();
		KitchenStart.step(2100);
		assertNotEquals(timer, texts().stream().filter(text -> text.matches("01:\\d\\d")).findFirst().get());
		assertTrue(waitUntil(() -> KitchenStart.views(app()).stream().filter(view -> view instanceof ImageView && ((ImageView) view).getDrawable() != null).count() == 2, 5000));
	}

	@Test public void theTableFilterKeepsOneTable() throws Exception {
		server.order("宫保鸡丁", "12", 2, ""); server.order("宫保鸡丁", "7", 1, ""); server.order("麻婆豆腐", "12", 1, "");
		station();
		tap("全部桌号"); waitFor("选择桌号");
		tap("7 号桌");
		assertTrue(waitUntil(() -> !texts().contains("麻婆豆腐"), 5000));
		assertTrue(texts().containsAll(List.of("宫保鸡丁", "×1", "7 号桌")));
		assertFalse(texts().contains("12 号桌"));
	}

	@Test public void tablesWithAnEmptyNameStayApart() throws Exception {
		station();
		JSONObject snapshot = new JSONObject("{'groups': [{'name': {'zh': '宫保鸡丁'}, 'quantity': 2, 'lines': ["
				+ "{'line_id': 'a', 'quantity': 1, 'kind': 'dine_in', 'table': '12', 'table_name': ''}, {'line_id': 'b', 'quantity': 1, 'kind': 'dine_in', 'table': '7', 'table_name': ''}]}]}");
		Field epoch = KitchenActivity.class.getDeclaredField("streamEpoch"); epoch.setAccessible(true);
		new KitchenActivityAction(app(), epoch.getInt(app()), 3, snapshot, true).run();
		assertTrue(texts().containsAll(List.of("12 号桌", "7 号桌")));
		assertFalse(texts().contains("加单"));
		tap("全部桌号"); waitFor("选择桌号"); tap("7 号桌");
		assertEquals(1, count("立即制作"));
	}

	@Test public void theLanguageSwitchesAtOnceAndIsKept() {
		open();
		tap("中文"); tap("English");
		waitFor("Sign in");
		close(); open();
		assertTrue(texts().containsAll(List.of("Kitchen terminal", "Sign in", "English")));
	}

	@Test public void dishNamesFallBackToEnglishThenChinese() throws Exception {
		server.order("宫保鸡丁", "12", 1, ""); server.order("麻婆豆腐", "12", 1, ""); server.order("扬州炒饭", "12", 1, "");
		station();
		tap("中文"); tap("ไทย");
		waitFor("ไก่ผัดกังเปา");
		assertTrue(texts().containsAll(List.of("Mapo tofu", "扬州炒饭")));
		assertEquals(3, texts().stream().filter(text -> text.startsWith("×")).count());
	}
}
