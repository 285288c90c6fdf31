package com.torbelor.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.Test;

public class HistoryTest extends KitchenTestCase {
	@Test public void completionsOfTheLastDayShowNewestFirst() throws Exception {
		Instant now = Instant.now(), hourAgo = now.minus(1, ChronoUnit.HOURS);
		server.served("宫保鸡丁", 1, now.minus(3, ChronoUnit.HOURS)); server.served("麻婆豆腐", 2, hourAgo);
		station();
		tap("已完成  3"); waitFor("最近 24 小时");
		List<String> texts = texts();
		assertTrue(texts.indexOf("麻婆豆腐") < texts.indexOf("宫保鸡丁"));
		assertTrue(texts.contains("完成时间"));
		assertTrue(texts.contains(DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(hourAgo)));
	}

	@Test public void twentyCardsThenShowMore() throws Exception {
		for (int minute = 0; minute < 22; minute++) server.served("宫保鸡丁", 1, Instant.now().minus(minute + 1, ChronoUnit.MINUTES));
		station();
		tap("已完成  22"); waitFor("查看更多");
		assertEquals(20, count("完成时间"));
		tap("查看更多");
		assertEquals(22, count("完成时间")); assertFalse(texts().contains("查看更多"));
	}

	@Test public void statisticsCountTodayYesterdayAndAll() throws Exception {
		Instant now = Instant.now();
		server.served("宫保鸡丁", 2, now); server.served("宫保鸡丁", 3, now.minus(1, ChronoUnit.DAYS)); server.served("麻婆豆腐", 1, now.minus(3, ChronoUnit.DAYS));
		station();
		tap("已完成  2"); tap("统计"); waitFor("完成份数");
		String shown = String.join("|", texts());
		assertTrue(shown, shown.contains("今日|2|昨日|3|累计|6"));
		assertTrue(shown, shown.contains("宫保鸡丁|2|3|5") && shown.contains("麻婆豆腐|0|0|1"));
	}
}
