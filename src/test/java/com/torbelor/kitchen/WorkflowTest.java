package com.torbelor.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torbelor.kitchen.stubs.KitchenStart;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WorkflowTest extends KitchenTestCase {
	private JSONObject lastCall() { return server.workflowCalls.get(server.workflowCalls.size() - 1); }
	private JSONObject portion(JSONObject call, int index) throws Exception { return call.getJSONArray("portions").getJSONObject(index); }

	/** Opens the station with table 12 (2 portions) and table 7 (1 portion) of one dish, both cooking, on the cooking stage. */
	private void cooking() throws Exception {
		server.order("宫保鸡丁", "12", 2, ""); server.order("宫保鸡丁", "7", 1, "");
		station(); startAll(); tap("制作中  3"); waitFor("按桌完成");
	}

	@Test public void startingALineSendsItsPortions() throws Exception {
		server.order("宫保鸡丁", "12", 2, ""); server.order("宫保鸡丁", "7", 1, "");
		station();
		tap("立即制作", 1);
		waitFor("制作中  1");
		JSONObject call = lastCall();
		assertEquals("start", call.getString("action")); assertEquals(3, call.getInt("station_id"));
		assertEquals(1, call.getJSONArray("portions").length()); assertEquals(1, portion(call, 0).getInt("quantity")); assertEquals(1, portion(call, 0).getInt("version"));
		assertEquals("制作中", ShadowToast.getTextOfLatestToast());
	}

	@Test public void servingAllSendsEveryLine() throws Exception {
		cooking();
		tap("已完成"); waitFor("确认全部完成");
		tap("确认完成 3 份");
		waitFor("已完成  3");
		JSONObject call = lastCall();
		assertEquals("serve", call.getString("action")); assertEquals(2, call.getJSONArray("portions").length());
		assertEquals(3, portion(call, 0).getInt("quantity") + portion(call, 1).getInt("quantity"));
	}

	@Test public void servingByTableSendsThePicks() throws Exception {
		cooking();
		String table12 = portion(server.workflowCalls.get(0), 0).getString("line_id");
		tap("按桌完成"); waitFor("点 ＋ 选择已上菜或已打包的份数。");
		tap("+", 0);
		tap("确认完成 1 份");
		waitFor("已完成  1");
		JSONObject call = lastCall();
		assertEquals("serve", call.getString("action")); assertEquals(1, call.getJSONArray("portions").length());
		assertEquals(table12, portion(call, 0).getString("line_id")); assertEquals(1, portion(call, 0).getInt("quantity"));
	}

	@Test public void steppersStayWithinWhatIsLeft() throws Exception {
		cooking();
		tap("按桌完成"); waitFor("请选择完成份数");
		assertEquals("not enabled: −", KitchenStart.tap(app(), "−", 1));
		assertEquals("not enabled: 请选择完成份数", KitchenStart.tap(app(), "请选择完成份数", 0));
		tap("+", 1);
		assertEquals("not enabled: +", KitchenStart.tap(app(), "+", 1));
		assertTrue(texts().contains("已选 1 份"));
		tap("−", 1);
		assertTrue(texts().contains("请选择完成份数"));
	}

	@Test public void anUnconfirmedSubmitIsRetriedOnce() throws Exception {
		server.order("宫保鸡丁", "12", 2, ""); station();
		server.failNextWorkflow(); tap("立即制作");
		waitFor("提交结果未确认");
		tap("重试提交");
		assertTrue(waitUntil(() -> "制作中".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals(2, server.workflowCalls.size());
		assertEquals(server.workflowCalls.get(0).getString("request_id"), lastCall().getString("request_id"));
		waitFor("制作中  2");
	}

	@Test public void checkingTheQueueReconnectsWithoutResending() throws Exception {
		server.order("宫保鸡丁", "12", 2, ""); station();
		server.failNextWorkflow(); tap("立即制作");
		waitFor("提交结果未确认");
		tap("刷新队列核对");
		assertTrue(texts().contains("重连中"));
		waitFor("已连接");
		assertTrue(texts().contains("制作中  2")); assertEquals(1, server.workflowCalls.size());
	}

	@Test public void aStaleSubmitIsToldAndRefreshed() throws Exception {
		cooking();
		tap("已完成"); waitFor("确认全部完成");
		String line = portion(server.workflowCalls.get(0), 0).getString("line_id");
		JSONArray portions = new JSONArray().put(new JSONObject().put("line_id", line).put("version", 2).put("quantity", 1));
		assertEquals(200, call(TerminalSession.load(app()), "POST", "/api/kitchen/mobile/workflow", new JSONObject().put("action", "serve").put("request_id", UUID.randomUUID().toString()).put("station_id", 3).put("portions", portions)));
		tap("确认完成 3 份");
		assertTrue(waitUntil(() -> "菜品已变化或被其他手机完成，已刷新".equals(ShadowToast.getTextOfLatestToast()), 10000));
		waitFor("已连接");
		assertTrue(texts().contains("制作中  2"));
	}

	@Test public void anEndedSessionOnSubmitReturnsToLogin() throws Exception {
		server.order("宫保鸡丁", "12", 2, ""); station();
		assertEquals(200, call(TerminalSession.load(app()), "POST", "/api/admin/logout", null));
		tap("立即制作");
		waitFor("登录已过期");
		assertTrue(waitUntil(() -> TerminalSession.load(app()) == null, 5000));
	}

	@Test public void actionsWhileOfflineSendNothing() throws Exception {
		cooking();
		tap("已完成"); waitFor("确认全部完成");
		server.network(false);
		waitFor("重连中");
		int calls = server.workflowCalls.size();
		tap("确认完成 3 份");
		assertEquals("网络断开，恢复连接后再操作", ShadowToast.getTextOfLatestToast());
		KitchenStart.step(500);
		assertEquals(calls, server.workflowCalls.size());
	}
}
