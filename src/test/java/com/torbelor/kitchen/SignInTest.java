package com.torbelor.kitchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.torbelor.kitchen.stubs.KitchenStart;

import java.util.List;

import org.junit.Test;

public class SignInTest extends KitchenTestCase {
	@Test public void launchShowsTheLoginScreen() {
		open();
		assertTrue(texts().containsAll(List.of("NORTHWIND", "中文", "后厨工作台", "工作台账号", "密码", "登录")));
		List<View> views = KitchenStart.views(app());
		assertEquals(2, views.stream().filter(EditText.class::isInstance).count());
		ImageView panda = (ImageView) views.stream().filter(ImageView.class::isInstance).findFirst().get();
		assertEquals(R.drawable.panda, shadowOf(panda.getDrawable()).getCreatedFromResId());
	}

	@Test public void signingInOpensTheAccountsStation() {
		open(); signIn("chef", "chef123");
		waitFor("已连接");
		assertTrue(texts().containsAll(List.of("3 号热菜", "当前账号 chef", "已点单  0")));
	}

	@Test public void eachRefusalSaysWhy() {
		open();
		signIn("chef", "wrong"); assertTrue(texts().contains("账号或密码不正确"));
		signIn("cashier", "cash123"); assertTrue(texts().contains("此账号没有后厨权限"));
		for (int attempt = 1; attempt < 5; attempt++) signIn("chef", "wrong");
		signIn("chef", "chef123"); assertTrue(texts().contains("尝试次数过多，请稍后再试"));
		assertNull(TerminalSession.load(app()));
	}

	@Test public void emptyFieldsAndNoConnectionAreTold() {
		open();
		KitchenStart.type(app(), 0, "chef"); tap("登录");
		assertTrue(texts().contains("请输入账号和密码"));
		server.network(false); signIn("chef", "chef123");
		assertTrue(texts().contains("连接失败，请检查网络后重试"));
		assertFalse(texts().contains("3 号热菜"));
	}
}
