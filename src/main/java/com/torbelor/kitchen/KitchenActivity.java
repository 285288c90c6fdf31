package com.torbelor.kitchen;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KitchenActivity extends Activity {
	private static final String HOST = System.getProperty("kitchen.host", "https://kitchen.example");
	private static final int INK = 0xff242120, MUTED = 0xff79736f, GRAY = 0xff5e5a58;
	private static final int SOFT = 0xfff4f2ef, LINE = 0xffe3dfdc, PAPER = 0xffFAF9F7;
	private static final int RED = 0xffAE0733, DISABLED = 0xffEFEDEA, CONTROL_BORDER = 0xffBDB7B3;
	private static final Pattern NUMBERED_TABLE = Pattern.compile("^(?:第[\\s\\p{Zs}]*)?([0-9]+)[\\s\\p{Zs}]*号桌$");
	private static final String[] LANGUAGES = { "中文", "English", "ไทย", "မြန်မာ" };
	private static final String[] CODES = { "zh", "en", "th", "my" };

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	private final ExecutorService streaming = Executors.newSingleThreadExecutor();
	private final ExecutorService pictures = Executors.newFixedThreadPool(2);
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>() {
		@Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) { return size() > 60; }
	});
	private volatile HttpURLConnection streamConnection;
	private volatile int streamEpoch;
	private volatile String cookie = "", csrf = "";
	private String stationName = "", account = "", signature = "";
	private int stationId = 0, language, authenticationGeneration, historyLimit = 20;
	private boolean active = false, online = false, busy = false, sessionValidated, manualSignIn, restoringSession;
	private boolean completed = false, making = false, showStats = false;
	private long lastSync, clockOffset = 0;
	private JSONObject data, selectedTable, completionItem;
	private LinearLayout root, cards;
	private Dialog overlay;
	private ScrollView scroll;
	private TextView connection, subtitle;
	private Button pendingTab, makingTab, doneTab, tableFilter;
	private EditText draftUsername;
	private Runnable stopWatchingNetwork;
	private final Runnable retrySession = this::restoreSession;
	private final ArrayList<Runnable> clocks = new ArrayList<>();
	private final ArrayList<Button> completionActions = new ArrayList<>();
	// Refreshes the waiting timers every two seconds while the screen is active.
	private final Runnable tick = new Runnable() {
		@Override public void run() {
			if (!active) return;
			for (Runnable clock : new ArrayList<>(clocks)) clock.run();
			handler.postDelayed(this, 2000);
		}
	};

	@Override public void onCreate(Bundle saved) {
		super.onCreate(saved);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setStatusBarColor(0xffffffff);
		getWindow().setNavigationBarColor(0xffffffff);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		language = getPreferences(MODE_PRIVATE).getInt("language", 0);
		loginScreen("");
		restoreSession();
	}

	@Override public void onResume() {
		super.onResume(); active = true;
		handler.removeCallbacks(tick); handler.post(tick); TerminalSession.enterManagedKiosk(this); startStream();
		stopWatchingNetwork = TerminalSession.watch(this, () -> {
			if (!active) return;
			if (stationId > 0 && !online) restartConnection();
			else if (stationId == 0) restoreSession();
		});
		if (stationId == 0) restoreSession();
	}
	@Override public void onPause() {
		super.onPause(); active = false;
		if (stopWatchingNetwork != null) { stopWatchingNetwork.run(); stopWatchingNetwork = null; }
		stopStream(); online = false; status(); handler.removeCallbacks(tick); handler.removeCallbacks(retrySession);
	}
	@Override public void onDestroy() { super.onDestroy(); closeOverlay(); stopStream(); streaming.shutdownNow(); io.shutdownNow(); pictures.shutdownNow(); }

	private void restoreSession() {
		handler.removeCallbacks(retrySession);
		if (stationId != 0 || restoringSession || manualSignIn || sessionValidated || isFinishing() || isDestroyed()) return;
		restoringSession = true; int generation = authenticationGeneration;
		io.execute(() -> {
			String[] saved = TerminalSession.load(this); if (saved == null || saved.length != 3) { handler.post(() -> restoringSession = false); return; }
			cookie = saved[0]; csrf = saved[1];
			try { JSONArray stations = new JSONArray(api("GET", "/api/kitchen/stations", null)); handler.post(() -> {
				restoringSession = false;
				if (generation == authenticationGeneration && !isFinishing() && !isDestroyed()) {
					sessionValidated = true; account = saved[2]; chooseStation(stations);
				}
			});
			} catch (Exception e) {
				boolean expired = e instanceof ApiError && (((ApiError) e).code == 401 || ((ApiError) e).code == 403);
				if (expired) { cookie = ""; csrf = ""; TerminalSession.clear(this); }
				handler.post(() -> {
					restoringSession = false;
					if (!expired && active && generation == authenticationGeneration && !manualSignIn) handler.postDelayed(retrySession, 8000);
				});
			}
		});
	}

	private void expireSession(String message) {
		authenticationGeneration++; sessionValidated = false; manualSignIn = false; busy = false; cookie = ""; csrf = ""; io.execute(() -> TerminalSession.clear(this)); loginScreen(message);
	}

	private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	private GradientDrawable bg(int color, int line) {
		GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(12)); if (line != 0) d.setStroke(dp(1), line); return d;
	}
	private GradientDrawable rounded(int color, int line, int radius) {
		GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius));
		if (line != 0) drawable.setStroke(dp(1), line); return drawable;
	}
	private RippleDrawable tappable(int color, int line, int radius) {
		return new RippleDrawable(ColorStateList.valueOf(0x16242120), rounded(color, line, radius), rounded(0xffffffff, 0, radius));
	}
	private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
	private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
	private TextView text(String value, int sp, int color, boolean bold) {
		TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(color); view.setIncludeFontPadding(false);
		if (bold) view.setTypeface(null, Typeface.BOLD); return view;
	}
	private void weight(LinearLayout parent, View child) { parent.addView(child, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); }
	private void gap(LinearLayout parent, int height) { parent.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(height))); }
	private void space(LinearLayout parent, int width) { parent.addView(new Space(this), new LinearLayout.LayoutParams(dp(width), 1)); }
	private void pad(View view, int left, int top, int right, int bottom) { view.setPadding(dp(left), dp(top), dp(right), dp(bottom)); }
	private Button button(String value, boolean primary) {
		Button button = new Button(this); button.setText(value); button.setTextSize(17); button.setTypeface(null, Typeface.BOLD); button.setAllCaps(false);
		button.setGravity(Gravity.CENTER); button.setIncludeFontPadding(false); button.setStateListAnimator(null); button.setElevation(0f);
		button.setMinimumHeight(dp(48)); button.setMinHeight(dp(48)); button.setMinimumWidth(0); button.setMinWidth(0);
		pad(button, 9, 6, 9, 6); styleButton(button, primary ? 1 : 0); return button;
	}
	// kind: 0 secondary, 1 primary, 2 disabled
	private void styleButton(Button button, int kind) {
		boolean disabled = kind == 2; button.setEnabled(!disabled);
		button.setTextColor(disabled ? MUTED : kind == 1 ? 0xffffffff : INK);
		int fill = kind == 1 ? RED : disabled ? DISABLED : 0xffffffff;
		button.setBackground(tappable(fill, kind == 0 ? CONTROL_BORDER : 0, 10));
	}
	private Button sheetButton(String value, boolean primary) {
		Button button = button(value, primary); button.setMinHeight(dp(60)); button.setMinimumHeight(dp(60)); return button;
	}

	private void base() {
		closeOverlay(); root = column(); root.setBackgroundColor(PAPER);
		root.setOnApplyWindowInsetsListener((view, insets) -> { root.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
		setContentView(root); root.requestApplyInsets(); clocks.clear(); completionActions.clear();
	}

	private ImageView panda() { ImageView icon = new ImageView(this); icon.setImageResource(R.drawable.panda); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return icon; }

	private void divider(LinearLayout parent) { View line = new View(this); line.setBackgroundColor(LINE); parent.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1))); }
	private void loginScreen(String error) { loginScreen(error, getPreferences(MODE_PRIVATE).getString("username", "")); }
	private void loginScreen(String error, String savedUsername) {
		stopStream(); stationId = 0; online = false; signature = ""; lastSync = 0; base();
		LinearLayout brand = row(); pad(brand, 15, 0, 15, 0); brand.setBackgroundColor(0xffffffff); weight(brand, text("NORTHWIND", 14, INK, true)); brand.addView(languageButton()); root.addView(brand, new LinearLayout.LayoutParams(MATCH_PARENT, dp(53))); divider(root);
		ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.setVerticalScrollBarEnabled(false); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); LinearLayout body = column(); pad(body, 24, 44, 24, 24); body.setGravity(Gravity.CENTER_HORIZONTAL); scroll.addView(body);
		FrameLayout iconFrame = new FrameLayout(this); iconFrame.addView(panda(), new FrameLayout.LayoutParams(dp(82), dp(86), Gravity.CENTER)); body.addView(iconFrame, new LinearLayout.LayoutParams(dp(96), dp(96))); gap(body, 17);
		TextView heading = text(tr("后厨工作台"), 31, INK, true); heading.setGravity(Gravity.CENTER); body.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(body, 8);
		TextView hint = text(tr("使用工作台账号登录"), 15, GRAY, false); hint.setGravity(Gravity.CENTER); body.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(body, 27);
		EditText username = loginField(body, tr("工作台账号"), savedUsername, false); draftUsername = username; gap(body, 13); EditText password = loginField(body, tr("密码"), "", true); gap(body, 12);
		TextView notice = text(error, 14, RED, true); notice.setVisibility(error.isEmpty() ? View.GONE : View.VISIBLE); body.addView(notice, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(body, 9);
		Button enter = button(tr("登录"), true); enter.setMinimumHeight(dp(52)); body.addView(enter, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		body.setDefaultFocusHighlightEnabled(false); body.setFocusableInTouchMode(true); body.requestFocus();
		View.OnClickListener login = ignored -> {
			String name = username.getText().toString().trim(), secret = password.getText().toString();
			if (name.isEmpty() || secret.isEmpty()) { notice.setText(tr("请输入账号和密码")); notice.setVisibility(View.VISIBLE); return; }
			enter.setEnabled(false); notice.setVisibility(View.VISIBLE); notice.setText(tr("正在登录…")); int generation = ++authenticationGeneration;
			handler.removeCallbacks(retrySession); manualSignIn = true;
			io.execute(() -> {
				try { cookie = ""; JSONObject payload = new JSONObject().put("username", name).put("password", secret); csrf = new JSONObject(api("POST", "/api/admin/login", payload)).getString("csrf"); JSONArray stations = new JSONArray(api("GET", "/api/kitchen/stations", null)); TerminalSession.save(this, cookie, csrf, name); handler.post(() -> { if (generation != authenticationGeneration || isFinishing() || isDestroyed()) return;
					manualSignIn = false; sessionValidated = true; getPreferences(MODE_PRIVATE).edit().putString("username", name).apply(); password.setText(""); account = name; ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(username.getWindowToken(), 0); chooseStation(stations); }); } catch (Exception e) { handler.post(() -> { if (generation != authenticationGeneration || isFinishing() || isDestroyed()) return; manualSignIn = false; enter.setEnabled(true); notice.setText(errorText(e)); }); }
			});
		};
		enter.setOnClickListener(login); password.setOnEditorActionListener((v, action, event) -> { if (action == EditorInfo.IME_ACTION_DONE && enter.isEnabled()) { login.onClick(enter); return true; } return false; });
	}

	private EditText loginField(LinearLayout parent, String label, String value, boolean password) {
		LinearLayout field = column(); pad(field, 13, 9, 13, 7); field.setMinimumHeight(dp(68)); field.setBackground(rounded(0xffffffff, CONTROL_BORDER, 11));
		TextView caption = text(label, 13, GRAY, false); field.addView(caption); LinearLayout line = row(); EditText input = new EditText(this); input.setId(View.generateViewId()); caption.setLabelFor(input.getId()); input.setSingleLine(true); input.setTextColor(INK); input.setTextSize(17); input.setHintTextColor(GRAY); input.setImeOptions(password ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT); input.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setBackground(null); pad(input, 0, 0, 0, 0); input.setIncludeFontPadding(false); input.setMinimumHeight(dp(35)); input.setText(value);
		if (password) input.setHint(tr("输入密码")); weight(line, input); field.addView(line); parent.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		field.setOnClickListener(ignored -> { input.requestFocus(); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(input, 0); }); return input;
	}

	private void chooseStation(JSONArray options) {
		if (options.length() == 0) { logoutToLogin(tr("此账号没有可用工作台")); return; }
		if (options.length() == 1) { openStation(options.optJSONObject(0)); return; }
		Sheet sheet = new Sheet(tr("选择工作台"), tr("仅显示你有权限的工作台。"));
		for (int index = 0; index < options.length(); index++) { JSONObject option = options.optJSONObject(index); if (option != null) { String stationTitle = stationTitle(option.optInt("id"), option.optString("name"));
		sheet.body.addView(choiceRow(stationTitle, false, false, () -> { sheet.dismiss(); openStation(option); }), choiceParams()); } }
		sheet.addFooter(sheetButton(tr("返回登录"), false), null, () -> { sheet.dismiss(); logoutToLogin(""); }, null, false); sheet.dialog.setOnCancelListener(ignored -> logoutToLogin("")); sheet.show();
	}

	private void openStation(JSONObject option) {
		stationId = option.optInt("id"); stationName = option.optString("name"); showStats = false; making = false; completed = false; data = null; selectedTable = null; signature = ""; screen(); startStream();
	}

	private Button languageButton() {
		Button button = button(LANGUAGES[language], false); button.setTextSize(14); button.setContentDescription(tr("选择语言") + " · " + LANGUAGES[language]);
		button.setMinHeight(dp(44)); button.setMinimumHeight(dp(44)); button.setMinWidth(dp(48)); button.setTextColor(INK); pad(button, 8, 3, 8, 3);
		button.setBackground(tappable(0xffffffff, 0, 7)); button.setOnClickListener(ignored -> showLanguage()); return button;
	}

	private void showLanguage() {
		Sheet sheet = new Sheet(tr("选择语言"), tr("点选后立即切换。"));
		for (int index = 0; index < LANGUAGES.length; index++) { int selected = index; Runnable choose = () -> { sheet.dismiss(); if (language == selected) return; language = selected; getPreferences(MODE_PRIVATE).edit().putInt("language", selected).apply(); if (stationId == 0) loginScreen("", draftUsername == null ? "" : draftUsername.getText().toString()); else { signature = ""; screen(); render(); } };
		sheet.body.addView(choiceRow(LANGUAGES[index], language == index, true, choose), choiceParams()); }
		sheet.addFooter(sheetButton(tr("返回"), false), null, sheet::dismiss, null, false); sheet.show();
	}

	private String stationTitle() { return stationTitle(stationId, stationName); }
	private String stationTitle(int id, String name) {
		String internal = name == null || name.isEmpty() ? tr("工作台") : name;
		if (id == 1 && internal.equals("收银")) internal = "收银台";
		else if (id == 5 && internal.equals("分区 5")) internal = "工作台";
		if (language == 0) return internal.startsWith(id + "号") || internal.startsWith(id + " 号") ? internal : id + " 号" + internal;
		return id + " · " + tr(internal);
	}

	private void logoutToLogin(String message) {
		authenticationGeneration++; sessionValidated = false; manualSignIn = true; busy = false; stopStream(); stationId = 0; online = false; data = null; loginScreen(message); int generation = authenticationGeneration;
		io.execute(() -> {
			TerminalSession.clear(this);
			try { api("POST", "/api/admin/logout", null); } catch (Exception ignored) {}
			finally { cookie = ""; csrf = ""; handler.post(() -> { if (generation == authenticationGeneration) manualSignIn = false; }); }
		});
	}

	private void accountDialog() {
		Sheet sheet = new Sheet(tr("退出并切换账号？"), tr("退出后回到登录页。"));
		LinearLayout context = column(); pad(context, 12, 13, 12, 13); context.setBackground(bg(SOFT, 0)); context.addView(text(stationTitle(), 17, INK, true)); gap(context, 4);
		context.addView(text(tr("当前账号") + " " + account, 13, GRAY, false)); sheet.body.addView(context, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		Button cancel = sheetButton(tr("继续使用"), false), leave = sheetButton(tr("退出登录"), true); sheet.addFooter(cancel, leave, sheet::dismiss, () -> { sheet.dismiss(); logoutToLogin(""); }, false); sheet.show();
	}

	private Button tab(String title, boolean selected) {
		Button button = button(title, false); button.setBackground(tappable(0xffffffff, 0, 0)); button.setTextColor(selected ? RED : GRAY); pad(button, 2, 1, 2, 1); button.setSingleLine(); button.setAutoSizeTextTypeUniformWithConfiguration(10, 17, 1, TypedValue.COMPLEX_UNIT_SP); return button;
	}
	private void addTab(LinearLayout parent, Button button, boolean selected) { LinearLayout box = column(); box.addView(button, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44))); View line = new View(this); line.setBackgroundColor(selected ? RED : Color.TRANSPARENT); box.addView(line, new LinearLayout.LayoutParams(MATCH_PARENT, dp(3))); weight(parent, box); }

	private void selectStage(int stage) { making = stage == 1; completed = stage == 2; showStats = false; selectedTable = null; historyLimit = 20; signature = ""; screen(); render(); }

	private void screen() {
		base(); draftUsername = null; LinearLayout header = row(), identity = row(), title = column(); header.setBackgroundColor(0xffffffff); pad(header, 9, 0, 11, 0);
		identity.addView(panda(), new LinearLayout.LayoutParams(dp(33), dp(34))); space(identity, 6); TextView name = text(stationTitle(), 18, INK, true); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END); title.addView(name);
		LinearLayout meta = row(); TextView accountText = text(tr("当前账号") + " " + account, 12, GRAY, false); accountText.setMaxLines(1); accountText.setEllipsize(TextUtils.TruncateAt.END); meta.addView(accountText, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)); space(meta, 8);
		connection = text("", 11, GRAY, false); connection.setMaxLines(1); connection.setEllipsize(TextUtils.TruncateAt.END); meta.addView(connection, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); title.addView(meta);
		identity.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); identity.setMinimumHeight(dp(48)); identity.setBackground(tappable(0xffffffff, 0, 7)); identity.setOnClickListener(ignored -> accountDialog()); header.addView(identity, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); space(header, 4); header.addView(languageButton()); root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); divider(root);
		LinearLayout tabs = row(); tabs.setBackgroundColor(0xffffffff); pad(tabs, 12, 0, 12, 0); pendingTab = tab(tr("已点单"), !completed && !making); makingTab = tab(tr("制作中"), making); doneTab = tab(tr("已完成"), completed);
		addTab(tabs, pendingTab, !completed && !making); addTab(tabs, makingTab, making); addTab(tabs, doneTab, completed); root.addView(tabs); divider(root);
		pendingTab.setOnClickListener(ignored -> selectStage(0)); makingTab.setOnClickListener(ignored -> selectStage(1)); doneTab.setOnClickListener(ignored -> selectStage(2));

		LinearLayout filter = row(); pad(filter, 14, 0, 14, 0); tableFilter = button("", false); tableFilter.setMinHeight(0); tableFilter.setMinimumHeight(0);
		tableFilter.setTextSize(13); tableFilter.setTextColor(GRAY); pad(tableFilter, 0, 3, 8, 3); tableFilter.setMaxWidth(dp(140)); tableFilter.setMaxLines(1);
		tableFilter.setEllipsize(TextUtils.TruncateAt.END); tableFilter.setContentDescription(tr("选择桌号")); tableFilter.setBackground(tappable(PAPER, 0, 5)); tableFilter.setVisibility(showStats ? View.GONE : View.VISIBLE); tableFilter.setOnClickListener(ignored -> showTables()); filter.addView(tableFilter, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)));
		subtitle = text("", 13, GRAY, true); subtitle.setGravity(Gravity.END); subtitle.setMaxLines(2); weight(filter, subtitle);
		if (completed) { Button stats = button(tr(showStats ? "完成明细" : "统计"), false); stats.setTextSize(14); pad(stats, 8, 1, 8, 1); stats.setTextColor(RED); stats.setBackground(tappable(PAPER, 0, 5)); stats.setOnClickListener(ignored -> { showStats = !showStats; signature = ""; screen(); render(); }); filter.addView(stats, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44))); }
		root.addView(filter, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));

		scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false); cards = column(); pad(cards, 12, 0, 12, 8); scroll.addView(cards); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); status();
	}

	private void status() {
		if (connection == null || stationId == 0) return;
		connection.setText(tr(online ? "已连接" : "重连中")); connection.setTextColor(online ? GRAY : RED);
		for (Button action : completionActions) { action.setEnabled(online && !busy); action.setAlpha(action.isEnabled() ? 1f : 0.46f); }
		if (tableFilter != null) tableFilter.setText(selectedTable == null ? tr("全部桌号") : tableLabel(selectedTable));
		if (subtitle != null) subtitle.setText(!online && lastSync > 0 ? tr("上次同步") + " " + formatTime(lastSync) : showStats ? "" : tr(completed ? "最近 24 小时" : "等候最久优先"));
	}

	private void stopStream() { streamEpoch++; HttpURLConnection old = streamConnection; streamConnection = null; if (old != null) new Thread(old::disconnect, "kitchen-disconnect").start(); }
	private void startStream() { if (!active || stationId == 0 || cookie.isEmpty()) return; int epoch = ++streamEpoch; int targetId = stationId; String sessionCookie = cookie; streaming.execute(() -> listen(epoch, targetId, sessionCookie)); }

	// Reads the server-sent event stream, reconnecting with a growing delay until the epoch changes.
	private void listen(int epoch, int targetId, String sessionCookie) {
		long delay = 500;
		while (epoch == streamEpoch && !Thread.currentThread().isInterrupted()) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(HOST + "/api/kitchen/mobile/stream?stats=true&workflow=true&station_id=" + targetId).openConnection();
				if (epoch != streamEpoch) return; streamConnection = connection; connection.setConnectTimeout(8000); connection.setReadTimeout(22000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept", "text/event-stream"); connection.setRequestProperty("Cookie", sessionCookie);
				int code = connection.getResponseCode(); if (code != 200) throw new ApiError(code);
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) { String eventName = ""; for (String line; epoch == streamEpoch && (line = reader.readLine()) != null;) { if (line.startsWith("event: ")) eventName = line.substring(7); else if (line.startsWith("data: ")) { String json = line.substring(6); if (eventName.equals("unavailable")) throw new ApiError(Integer.parseInt(json)); if (eventName.equals("queue") || eventName.equals("ping")) { JSONObject update = new JSONObject(json); boolean replaceQueue = eventName.equals("queue"); handler.post(new KitchenActivityAction(this, epoch, targetId, update, replaceQueue)); delay = 500; } } } }
			} catch (Exception e) { int code = e instanceof ApiError ? ((ApiError) e).code : 0;
				if (code == 401 || code == 403 || code == 409) { handler.post(() -> { if (epoch == streamEpoch) expireSession(tr(code == 401 ? "登录已过期" : "此账号没有可用工作台")); }); return; }
			} finally { if (connection != null) connection.disconnect(); if (streamConnection == connection) streamConnection = null; }
			if (epoch != streamEpoch) return;
			handler.post(() -> { if (epoch == streamEpoch) { online = false; status(); if (data == null) offlineEmpty(); } });
			try { Thread.sleep(delay); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
			delay = Math.min(delay * 2, 8000);
		}
	}

	private void restartConnection() {
		stopStream(); online = false; status(); startStream();
	}

	private void applyStreamUpdate(int epoch, int targetId, JSONObject update, boolean replaceQueue) {
		if (epoch != streamEpoch || targetId != stationId) return;
		long now = lastSync = System.currentTimeMillis();
		clockOffset = parse(update.optString("server_time")) - now;
		online = true;
		if (replaceQueue) data = update;
		status();
		if (replaceQueue) render();
	}

	static void applyStreamUpdate(KitchenActivity activity, int epoch, int targetId, JSONObject update, boolean replaceQueue) { activity.applyStreamUpdate(epoch, targetId, update, replaceQueue); }

	private void offlineEmpty() {
		if (cards == null) return;
		cards.removeAllViews(); cards.addView(text(tr("无法连接，恢复后自动刷新"), 17, RED, true));
	}

	private int count(JSONArray groups) {
		int total = 0;
		if (groups != null) for (int index = 0; index < groups.length(); index++) total += groups.optJSONObject(index).optInt("quantity");
		return total;
	}

	private JSONArray stageItems() {
		JSONArray items = data.optJSONArray(completed ? "completed" : making ? "preparing" : "groups");
		return items == null ? new JSONArray() : items;
	}

	private void render() {
		if (data == null || cards == null) return;
		pendingTab.setText(tr("已点单") + "  " + count(data.optJSONArray("groups")));
		makingTab.setText(tr("制作中") + "  " + count(data.optJSONArray("preparing")));
		JSONObject stats = data.optJSONObject("stats");
		doneTab.setText(tr("已完成") + "  " + data.optInt("completed_quantity"));
		status();
		JSONArray items = stageItems();
		String filterKey = selectedTable == null ? "" : tableKey(selectedTable);
		// Skip rebuilding the cards when neither the filter nor the shown content changed.
		String next = filterKey + "\u0001" + String.valueOf(showStats && stats != null ? stats : items);
		if (next.equals(signature)) return;
		signature = next; int scrollY = scroll.getScrollY();
		cards.removeAllViews(); clocks.clear(); completionActions.clear();
		if (showStats && stats != null) { statisticsPage(stats); scroll.post(() -> scroll.scrollTo(0, scrollY)); return; }
		for (int index = 0; index < items.length(); index++) {
			JSONObject group = items.optJSONObject(index); if (group == null) continue;
			JSONObject shown = filterGroup(group); if (shown == null) continue;
			if (!completed) { dishCard(shown); continue; }
			if (cards.getChildCount() >= historyLimit) {
				Button more = button(tr("查看更多"), false);
				more.setOnClickListener(ignored -> { historyLimit += 20; signature = ""; render(); });
				cards.addView(more); break;
			}
			historyCard(shown);
		}
		if (cards.getChildCount() == 0) emptyQueue();
		status(); scroll.post(() -> scroll.scrollTo(0, scrollY));
	}

	private void emptyQueue() {
		LinearLayout box = column(); box.setGravity(Gravity.CENTER_HORIZONTAL); pad(box, 12, 64, 12, 12);
		TextView heading = text(tr(completed ? "暂无完成记录" : making ? "暂无制作中的菜品" : "暂无待做菜品"), 22, INK, true); heading.setGravity(Gravity.CENTER); box.addView(heading); gap(box, 9);
		String hint = making ? tr("点「立即制作」后，菜品会移到这里。") : completed ? tr("做好后的记录会显示在这里。") : tr(selectedTable == null ? "新订单分到本台后，会自动显示在这里。" : "当前桌号没有待做菜品。");
		TextView detail = text(hint, 14, GRAY, false); detail.setGravity(Gravity.CENTER); box.addView(detail); cards.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
	}

	private LinearLayout card() {
		LinearLayout box = column(); pad(box, 9, 9, 9, 8); box.setBackground(rounded(0xffffffff, LINE, 15));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.bottomMargin = dp(10); cards.addView(box, params); return box;
	}

	private String name(JSONObject item) {
		JSONObject names = item.optJSONObject("name"); if (names == null) return tr("菜品");
		String[] order = { CODES[language], "en", "zh", "th", "my" };
		for (String code : order) { String value = names.optString(code, "").trim(); if (!value.isEmpty()) return value; }
		return tr("菜品");
	}

	private String tableLabel(JSONObject line) {
		String kind = line.optString("kind"), tableName = line.optString("table_name").trim(), table = line.optString("table").trim(), number = line.optString("number");
		String suffix = number.isEmpty() ? "" : " #" + number.substring(number.lastIndexOf('-') + 1);
		if ("pickup".equals(kind) || "自取".equals(table)) return tr("自取") + suffix;
		if ("delivery".equals(kind) || "外卖".equals(table)) return tr("外卖") + suffix;
		if ("自取/外卖".equals(table) && kind.isEmpty()) return tr("自取/外卖");
		if (tableName.isEmpty()) tableName = table;
		if (tableName.isEmpty()) return tr("未注明桌号");
		if (tableName.matches("[0-9]+")) return language == 0 ? tableName + " 号桌" : tr("桌") + " " + tableName;
		Matcher matcher = NUMBERED_TABLE.matcher(tableName);
		if (language != 0 && matcher.matches()) return tr("桌") + " " + matcher.group(1);
		return tableName;
	}

	private String lineDetail(JSONObject line) {
		String number = line.optString("number");
		String suffix = dineIn(line) && !number.isEmpty() ? "  ·  #" + number.substring(number.lastIndexOf('-') + 1) : "";
		return portions(line.optInt("quantity")) + suffix;
	}

	private boolean dineIn(JSONObject line) {
		String kind = line.optString("kind"); if (!kind.isEmpty()) return "dine_in".equals(kind);
		String table = line.optString("table");
		return !table.equals("自取") && !table.equals("外卖") && !table.equals("自取/外卖");
	}

	private String tableKey(JSONObject line) {
		if (!dineIn(line)) return line.optString("kind") + ":" + line.optString("number");
		String tableName = line.optString("table_name").trim(); return line.optString("kind") + ":" + (tableName.isEmpty() ? line.optString("table").trim() : tableName);
	}

	private JSONObject filterGroup(JSONObject group) {
		if (selectedTable == null) return group;
		String key = tableKey(selectedTable), field = completed ? "tables" : "lines";
		JSONArray lines = group.optJSONArray(field); JSONArray kept = new JSONArray();
		if (lines == null) return null;
		int quantity = 0;
		for (int index = 0; index < lines.length(); index++) { JSONObject line = lines.optJSONObject(index); if (line != null && tableKey(line).equals(key)) { kept.put(line); quantity += line.optInt("quantity"); } }
		if (kept.length() == 0) return null;
		try { return new JSONObject(group.toString()).put(field, kept).put("quantity", quantity); } catch (JSONException e) { return null; }
	}

	private void showTables() {
		if (data == null) return;
		Map<String, JSONObject> tables = new LinkedHashMap<>(); JSONArray items = stageItems(); if (items == null) return;
		for (int index = 0; index < items.length(); index++) {
			JSONArray lines = items.optJSONObject(index).optJSONArray(completed ? "tables" : "lines");
			if (lines != null) for (int position = 0; position < lines.length(); position++) { JSONObject line = lines.optJSONObject(position); if (line != null) tables.putIfAbsent(tableKey(line), line); }
		}
		Sheet sheet = new Sheet(tr("选择桌号"), "");
		sheet.body.addView(choiceRow(tr("全部桌号"), selectedTable == null, true, () -> applyFilter(sheet, null)), choiceParams());
		String current = selectedTable == null ? "" : tableKey(selectedTable);
		for (Map.Entry<String, JSONObject> entry : tables.entrySet()) { JSONObject table = entry.getValue(); sheet.body.addView(choiceRow(tableLabel(table), entry.getKey().equals(current), true, () -> applyFilter(sheet, table)), choiceParams()); }
		sheet.addFooter(sheetButton(tr("返回"), false), null, sheet::dismiss, null, false); sheet.show();
	}

	private void applyFilter(Sheet sheet, JSONObject table) {
		selectedTable = table; historyLimit = 20; signature = ""; sheet.dismiss(); scroll.scrollTo(0, 0); render();
	}

	private ImageView photo(JSONObject item, int radius) {
		ImageView view = new ImageView(this); view.setScaleType(ImageView.ScaleType.CENTER_CROP); view.setBackground(rounded(SOFT, 0, radius)); view.setClipToOutline(true);
		view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); loadImage(view, item.optString("image")); return view;
	}

	private void dishHeader(LinearLayout parent, JSONObject group, boolean finished) {
		LinearLayout top = row(); top.addView(photo(group, 9), new LinearLayout.LayoutParams(dp(58), dp(56)));
		TextView title = text(name(group), 21, INK, true); pad(title, 9, 0, 5, 0); weight(top, title);
		LinearLayout amount = column(); amount.setGravity(Gravity.END);
		amount.addView(text(tr(finished ? "已完成" : making ? "制作中" : "待做份数"), 11, GRAY, true));
		amount.addView(text("×" + group.optInt("quantity"), 28, INK, true)); top.addView(amount); parent.addView(top); gap(parent, 7);
	}

	private TextView fixedDigits(String value, int sp, int color) { TextView view = text(value, sp, color, true); view.setFontFeatureSettings("tnum"); return view; }

	private void dishCard(JSONObject group) {
		LinearLayout card = card(); dishHeader(card, group, false);
		JSONArray lines = group.optJSONArray("lines"); if (lines == null) return;
		Set<String> seen = new HashSet<>();
		for (int index = 0; index < lines.length(); index++) {
			JSONObject line = lines.optJSONObject(index);
			boolean addOn = dineIn(line) && !seen.add(tableKey(line));
			LinearLayout entry = column(); pad(entry, 9, 6, 9, 6); entry.setMinimumHeight(dp(52)); entry.setBackground(rounded(SOFT, 0, 8));
			LinearLayout top = row(), info = column(), timer = column();
			info.addView(tableTitle(line, addOn, 20)); gap(info, 3); info.addView(text(lineDetail(line), 13, GRAY, true)); weight(top, info); space(top, 8);
			timer.setGravity(Gravity.END); timer.addView(text(tr(making ? "已制作" : "已等"), 11, GRAY, true));
			TextView clock = fixedDigits("", 24, INK); timer.addView(clock); top.addView(timer);
			Runnable refresh = () -> {
				String value = elapsed(making ? line.optString("started_at", line.optString("created")) : line.optString("created"));
				if (!value.contentEquals(clock.getText())) clock.setText(value);
			};
			clocks.add(refresh); refresh.run(); entry.addView(top); addNote(entry, line);
			if (!making) {
				Button start = button(tr("立即制作"), true); completionActions.add(start); gap(entry, 5); int position = index;
				start.setOnClickListener(new KitchenActivityClickListener(this, lines, position, line, group));
				entry.addView(start, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			}
			card.addView(entry, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(card, 4);
		}
		if (!making) return;
		LinearLayout actions = row(); Button byTable = button(tr("按桌完成"), false), finish = button(tr("已完成"), true);
		byTable.setTextSize(15); finish.setTextSize(15); completionActions.add(byTable); completionActions.add(finish);
		weight(actions, byTable); space(actions, 6); weight(actions, finish); card.addView(actions);
		finish.setOnClickListener(ignored -> { if (canAct()) confirmAll(group); });
		byTable.setOnClickListener(ignored -> { if (canAct()) partial(group); });
	}

	static void startNow(KitchenActivity activity, JSONArray lines, int position, JSONObject line, JSONObject group, View ignored) {
		if (!activity.canAct()) return; int[] picks = new int[lines.length()]; picks[position] = line.optInt("quantity"); activity.submit(group, picks);
	}

	private LinearLayout tableTitle(JSONObject line, boolean addOn, int sp) {
		LinearLayout box = row(); TextView label = text(tableLabel(line), sp, INK, true); label.setMaxLines(3); label.setEllipsize(TextUtils.TruncateAt.END);
		if (addOn) { box.addView(label, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1)); space(box, 6); box.addView(text(tr("加单"), 11, GRAY, true)); }
		else box.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		return box;
	}

	private void addNote(LinearLayout parent, JSONObject line) {
		String note = line.optString("note").trim();
		if (!note.isEmpty()) { gap(parent, 4); parent.addView(text(tr("备注") + " · " + note, 13, INK, true)); }
	}

	private void summary(LinearLayout parent, JSONObject group, String detail) {
		LinearLayout box = row(); pad(box, 8, 8, 8, 8); box.setBackground(rounded(SOFT, LINE, 12)); box.addView(photo(group, 8), new LinearLayout.LayoutParams(dp(52), dp(52))); space(box, 10);
		LinearLayout info = column(); info.addView(text(name(group), 18, INK, true)); gap(info, 4); info.addView(text(detail, 13, GRAY, true)); weight(box, info);
		parent.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(parent, 10);
	}

	private void confirmAll(JSONObject group) {
		JSONArray lines = group.optJSONArray("lines"); if (lines == null || lines.length() == 0) return;
		Sheet sheet = new Sheet(tr("确认全部完成"), tr("请确认下列桌次已上菜或已打包。"));
		Set<String> tables = new HashSet<>(); for (int index = 0; index < lines.length(); index++) tables.add(tableKey(lines.optJSONObject(index)));
		int total = group.optInt("quantity");
		summary(sheet.body, group, portions(total) + " · " + tr("桌数") + " " + tables.size());
		Set<String> seen = new HashSet<>();
		for (int index = 0; index < lines.length(); index++) {
			JSONObject line = lines.optJSONObject(index);
			LinearLayout entry = row(); pad(entry, 9, 10, 9, 10); entry.setMinimumHeight(dp(64));
			weight(entry, tableTitle(line, dineIn(line) && !seen.add(tableKey(line)), 19)); space(entry, 5);
			entry.addView(text(portions(line.optInt("quantity")), 19, INK, true)); sheet.body.addView(entry, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			if (index < lines.length() - 1) divider(sheet.body);
		}
		sheet.addFooter(sheetButton(tr("返回"), false), sheetButton(confirmLabel(total), true), sheet::dismiss, () -> { if (canAct()) { sheet.dismiss(); submit(group, null); } }, false); sheet.show();
	}

	private boolean canAct() {
		if (busy) return false;
		if (!online) { Toast.makeText(this, tr("网络断开，恢复连接后再操作"), Toast.LENGTH_SHORT).show(); return false; }
		return true;
	}

	private String confirmLabel(int total) { return String.format(Locale.ROOT, tr("确认完成 %d 份"), total); }

	private void partial(JSONObject group) {
		JSONArray lines = group.optJSONArray("lines"); if (lines == null || lines.length() == 0) return;
		Sheet sheet = new Sheet(tr("按桌完成"), tr("点 ＋ 选择已上菜或已打包的份数。"));
		int[] picks = new int[lines.length()];
		Button confirm = sheetButton(tr("请选择完成份数"), true); styleButton(confirm, 2);
		summary(sheet.body, group, tr("制作中") + " · " + portions(group.optInt("quantity")));
		Set<String> seen = new HashSet<>();
		for (int index = 0; index < lines.length(); index++) {
			JSONObject line = lines.optJSONObject(index); int available = line.optInt("quantity"); int position = index;
			LinearLayout entry = row(); pad(entry, 10, 8, 8, 8); entry.setMinimumHeight(dp(85)); entry.setBackground(rounded(PAPER, LINE, 11));
			LinearLayout info = column(); info.addView(tableTitle(line, dineIn(line) && !seen.add(tableKey(line)), 19)); gap(info, 4);
			info.addView(text(tr("待做") + " " + portions(available), 12, GRAY, true)); gap(info, 4);
			info.addView(text(tr("已等") + " " + elapsed(line.optString("created")), 12, GRAY, true)); addNote(info, line); weight(entry, info); space(entry, 5);
			Button less = stepButton("−", tr("减一份") + " · " + tableLabel(line)), more = stepButton("+", tr("加一份") + " · " + tableLabel(line));
			TextView amount = fixedDigits("0", 22, INK); amount.setGravity(Gravity.CENTER);
			entry.addView(less, new LinearLayout.LayoutParams(dp(60), dp(60))); entry.addView(amount, new LinearLayout.LayoutParams(dp(39), dp(60))); entry.addView(more, new LinearLayout.LayoutParams(dp(60), dp(60)));
			styleStep(less, false); styleStep(more, available > 0);
			Runnable update = () -> {
				amount.setText(String.valueOf(picks[position])); styleStep(less, picks[position] > 0); styleStep(more, picks[position] < available);
				int total = 0; for (int pick : picks) total += pick;
				confirm.setText(total > 0 ? confirmLabel(total) : tr("请选择完成份数")); styleButton(confirm, total > 0 ? 1 : 2);
				sheet.subtitle.setText(total > 0 ? String.format(Locale.ROOT, tr("已选 %d 份"), total) : tr("点 ＋ 选择已上菜或已打包的份数。"));
			};
			less.setOnClickListener(ignored -> { picks[position]--; update.run(); }); more.setOnClickListener(ignored -> { picks[position]++; update.run(); });
			sheet.body.addView(entry, choiceParams());
		}
		Button cancel = sheetButton(tr("取消"), false);
		sheet.addFooter(cancel, confirm, sheet::dismiss, () -> { if (canAct()) { sheet.dismiss(); submit(group, picks); } }, false); sheet.show();
	}

	private Button stepButton(String symbol, String description) { Button button = sheetButton(symbol, false); button.setTextSize(29); button.setContentDescription(description); return button; }

	private void styleStep(Button button, boolean enabled) {
		button.setEnabled(enabled); button.setTextColor(enabled ? INK : MUTED); button.setBackground(tappable(enabled ? 0xffffffff : DISABLED, enabled ? CONTROL_BORDER : 0, 10));
	}

	private void completionRetry(JSONObject request, int attempt) {
		Sheet sheet = new Sheet(tr("提交结果未确认"), tr("网络中断时，刚才的操作可能已送达。"));
		JSONArray sent = request.optJSONArray("portions"); int total = 0;
		if (sent != null) for (int index = 0; index < sent.length(); index++) total += sent.optJSONObject(index).optInt("quantity");
		if (completionItem != null) summary(sheet.body, completionItem, tr("本次提交") + " " + portions(total));
		else { TextView notice = text(tr("本次提交") + " " + portions(total), 17, INK, true); pad(notice, 12, 13, 12, 13); notice.setBackground(bg(SOFT, LINE)); sheet.body.addView(notice, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(sheet.body, 9); }
		LinearLayout note = column(); pad(note, 11, 11, 10, 11); note.setBackground(rounded(SOFT, LINE, 11)); note.addView(text(tr("可安全重试"), 16, INK, true)); gap(note, 4);
		note.addView(text(tr("请重试核对。重复提交不会重复计数。"), 13, GRAY, false)); sheet.body.addView(note, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		sheet.addFooter(sheetButton(tr("刷新队列核对"), false), sheetButton(tr("重试提交"), true), () -> { sheet.dismiss(); restartConnection(); }, () -> { sheet.dismiss(); sendCompletion(request, attempt + 1); }, true); sheet.show();
	}

	private void submit(JSONObject group, int[] picks) {
		try {
			JSONArray chosen = new JSONArray(); JSONArray lines = group.getJSONArray("lines");
			for (int index = 0; index < lines.length(); index++) {
				JSONObject line = lines.getJSONObject(index); int quantity = picks == null ? line.getInt("quantity") : picks[index];
				if (quantity > 0) chosen.put(new JSONObject().put("line_id", line.getString("line_id")).put("version", line.getInt("version")).put("quantity", quantity));
			}
			JSONObject request = new JSONObject().put("action", making ? "serve" : "start").put("request_id", UUID.randomUUID().toString()).put("station_id", stationId).put("portions", chosen);
			completionItem = group; sendCompletion(request, 0);
		} catch (JSONException e) { Toast.makeText(this, tr("数据已变化，请刷新"), Toast.LENGTH_SHORT).show(); status(); }
	}

	private void sendCompletion(JSONObject request, int attempt) {
		int generation = authenticationGeneration; busy = true; status(); connection.setText(tr("正在提交…"));
		io.execute(() -> {
			try {
				api("POST", "/api/kitchen/mobile/workflow", request);
				handler.post(() -> {
					if (generation != authenticationGeneration || isDestroyed()) return;
					busy = false; status(); Toast.makeText(this, tr("start".equals(request.optString("action")) ? "制作中" : "已完成"), Toast.LENGTH_SHORT).show();
				});
			} catch (Exception e) {
				handler.post(() -> {
					if (generation != authenticationGeneration || isDestroyed()) return;
					busy = false; int code = e instanceof ApiError ? ((ApiError) e).code : 0;
					if (code == 401) { expireSession(tr("登录已过期")); return; }
					restartConnection();
					if (code == 409) Toast.makeText(this, tr("菜品已变化或被其他手机完成，已刷新"), Toast.LENGTH_LONG).show();
					else completionRetry(request, attempt);
				});
			}
		});
	}

	private void statisticsPage(JSONObject stats) {
		String[] labels = { "今日", "昨日", "累计" }, keys = { "today", "yesterday", "total" };
		gap(cards, 14); cards.addView(text(tr("完成份数"), 19, INK, true)); gap(cards, 10);
		LinearLayout totals = row(); pad(totals, 0, 12, 0, 12); totals.setBackground(rounded(0xffffffff, LINE, 12));
		for (int index = 0; index < 3; index++) {
			if (index > 0) { View split = new View(this); split.setBackgroundColor(LINE); totals.addView(split, new LinearLayout.LayoutParams(dp(1), dp(45))); }
			LinearLayout cell = column(); cell.setGravity(Gravity.CENTER);
			TextView label = text(tr(labels[index]), 13, GRAY, true); label.setGravity(Gravity.CENTER); cell.addView(label, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(cell, 4);
			TextView value = fixedDigits(Long.toString(stats.optLong(keys[index])), 31, INK); value.setGravity(Gravity.CENTER); cell.addView(value, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); weight(totals, cell);
		}
		cards.addView(totals, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(cards, 17);
		JSONArray items = stats.optJSONArray("items"); int itemCount = items == null ? 0 : items.length();
		LinearLayout heading = row(); weight(heading, text(tr("菜品明细"), 17, INK, true));
		TextView unit = text(String.format(Locale.ROOT, tr("本台 %d 道 · 单位 份"), itemCount), 12, GRAY, false); unit.setGravity(Gravity.END); weight(heading, unit); cards.addView(heading); gap(cards, 9);
		LinearLayout table = column(); table.setBackground(rounded(0xffffffff, LINE, 12)); table.setClipToOutline(true); cards.addView(table, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		LinearLayout header = row(); pad(header, 10, 4, 10, 4); header.setMinimumHeight(dp(33)); header.setBackgroundColor(SOFT); weight(header, text(tr("菜品"), 12, GRAY, true));
		for (int index = 0; index < 3; index++) statisticsCell(header, tr(labels[index]), true, false);
		table.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		for (int index = 0; index < itemCount; index++) {
			JSONObject item = items.optJSONObject(index); if (item == null) continue;
			divider(table); LinearLayout entry = row(); pad(entry, 10, 8, 10, 8); entry.setMinimumHeight(dp(61));
			LinearLayout dish = row(); dish.addView(photo(item, 6), new LinearLayout.LayoutParams(dp(40), dp(40))); space(dish, 8);
			TextView dishName = text(name(item), 14, INK, true); pad(dishName, 0, 0, 3, 0); weight(dish, dishName); weight(entry, dish);
			for (int slot = 0; slot < 3; slot++) { long value = item.optLong(keys[slot]); statisticsCell(entry, Long.toString(value), false, value == 0); }
			table.addView(entry, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		}
		if (itemCount == 0) { TextView none = text(tr("暂无完成记录"), 14, GRAY, false); pad(none, 10, 14, 10, 14); table.addView(none); }
	}

	private void statisticsCell(LinearLayout parent, String value, boolean header, boolean zero) {
		TextView cell = header ? text(value, 12, GRAY, true) : fixedDigits(value, 20, zero ? MUTED : INK);
		cell.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); pad(cell, 3, 0, 2, 0);
		float width = getResources().getConfiguration().screenWidthDp <= 340 ? 42 : 51;
		if (!header) { cell.setMaxLines(1); cell.setAutoSizeTextTypeUniformWithConfiguration(10, 20, 1, TypedValue.COMPLEX_UNIT_SP); }
		parent.addView(cell, new LinearLayout.LayoutParams(dp(width), header ? WRAP_CONTENT : dp(34)));
	}

	private void historyCard(JSONObject group) {
		LinearLayout card = card(); dishHeader(card, group, true);
		JSONArray tables = group.optJSONArray("tables"); if (tables == null) return;
		for (int index = 0; index < tables.length(); index++) {
			JSONObject table = tables.optJSONObject(index);
			LinearLayout entry = row(); pad(entry, 9, 6, 9, 6); entry.setMinimumHeight(dp(52)); entry.setBackground(rounded(SOFT, 0, 8));
			LinearLayout info = column(); info.addView(text(tableLabel(table), 20, INK, true)); gap(info, 3); info.addView(text(lineDetail(table), 13, GRAY, true)); weight(entry, info);
			LinearLayout finished = column(); finished.setGravity(Gravity.END); finished.addView(text(tr("完成时间"), 11, GRAY, true));
			finished.addView(fixedDigits(formatTime(parse(group.optString("created"))), 24, INK)); entry.addView(finished);
			card.addView(entry, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(card, 4);
		}
	}

	private long parse(String value) {
		try { return OffsetDateTime.parse(value).toInstant().toEpochMilli(); }
		catch (Exception e) { try { return Instant.parse(value).toEpochMilli(); } catch (Exception ignored) { return System.currentTimeMillis(); } }
	}

	private String formatTime(long millis) { return new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(millis)); }

	// While offline the clocks stop at the last synced moment.
	private long serverNow() { return (!online && lastSync != 0 ? lastSync : System.currentTimeMillis()) + clockOffset; }

	private String elapsed(String since) {
		if (since.isEmpty()) return "—";
		long seconds = Math.max(0, (serverNow() - parse(since)) / 1000);
		if (seconds >= 86400) return String.format(Locale.ROOT, tr("%d 天 %d 小时"), seconds / 86400, seconds / 3600 % 24);
		if (seconds >= 3600) return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
	}

	private String portions(int count) {
		if (language == 1) return count + (count == 1 ? " portion" : " portions");
		return count + " " + tr("份");
	}

	private void closeOverlay() { if (overlay != null) { Dialog open = overlay; overlay = null; open.dismiss(); } }

	private LinearLayout.LayoutParams choiceParams() { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.bottomMargin = dp(7); return params; }

	private LinearLayout choiceRow(String label, boolean selected, boolean showCheck, Runnable action) {
		LinearLayout choice = row(); pad(choice, 14, 7, 14, 7); choice.setMinimumHeight(dp(65)); choice.setBackground(tappable(selected ? SOFT : 0xffffffff, LINE, 10));
		weight(choice, text(label, 17, INK, true));
		if (showCheck && selected) choice.addView(new KitchenGlyph(this, RED), new LinearLayout.LayoutParams(dp(21), dp(21)));
		choice.setOnClickListener(ignored -> action.run()); choice.setFocusable(true); choice.setSelected(selected); return choice;
	}

	// Only images served by the kitchen host are fetched.
	private void loadImage(ImageView view, String source) {
		if (source.isEmpty()) return;
		if (source.startsWith("/")) source = HOST + source;
		if (!source.startsWith(HOST + "/")) return;
		Bitmap cached = cache.get(source); if (cached != null) { view.setImageBitmap(cached); return; }
		String address = source;
		pictures.execute(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection(); connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
				try (InputStream in = connection.getInputStream()) {
					BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
					if (bitmap != null) { cache.put(address, bitmap); handler.post(() -> view.setImageBitmap(bitmap)); }
				} finally { connection.disconnect(); }
			} catch (Exception ignored) {}
		});
	}

	private String api(String method, String path, JSONObject body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path).openConnection();
		connection.setRequestMethod(method); connection.setConnectTimeout(10000); connection.setReadTimeout(15000); connection.setInstanceFollowRedirects(false); connection.setRequestProperty("Accept", "application/json");
		if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
		if (!csrf.isEmpty()) connection.setRequestProperty("X-CSRF-Token", csrf);
		try {
			if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = connection.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } }
			int code = connection.getResponseCode();
			String setCookie = connection.getHeaderField("Set-Cookie");
			if (setCookie != null && setCookie.startsWith("hs_session=")) cookie = setCookie.split(";", 2)[0];
			String reply = "";
			try (InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
				if (in != null) try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) { byte[] chunk = new byte[4096]; for (int read; (read = in.read(chunk)) != -1;) buffer.write(chunk, 0, read); reply = buffer.toString("UTF-8"); }
			}
			if (code < 200 || code >= 300) throw new ApiError(code);
			return reply;
		} finally { connection.disconnect(); }
	}

	private String errorText(Exception e) {
		int code = e instanceof ApiError ? ((ApiError) e).code : 0;
		String message = code == 401 ? "账号或密码不正确" : code == 403 ? "此账号没有后厨权限" : code == 429 ? "尝试次数过多，请稍后再试" : "连接失败，请检查网络后重试";
		return tr(message);
	}

	private String tr(String text) { return KitchenCopy.get(text, language); }

	private final class Sheet {
		final Dialog dialog = new Dialog(KitchenActivity.this);
		final LinearLayout frame = column(), head = column(), body = column(), footer = column();
		int heightCap = Integer.MAX_VALUE;
		final TextView subtitle;
		final ScrollView area;

		Sheet(String title, String hint) {
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCanceledOnTouchOutside(true);
			GradientDrawable shape = new GradientDrawable(); shape.setColor(0xffffffff); float radius = dp(23);
			shape.setCornerRadii(new float[] { radius, radius, radius, radius, 0, 0, 0, 0 }); frame.setBackground(shape); frame.setClipToOutline(true);
			pad(head, 17, 20, 17, 13); head.addView(text(title, 25, INK, true));
			subtitle = text(hint, 13, GRAY, true); if (!hint.isEmpty()) { gap(head, 6); head.addView(subtitle); }
			frame.addView(head, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			area = new ScrollView(KitchenActivity.this) {
				// Never grow past the height left over by the header and footer.
				@Override protected void onMeasure(int widthSpec, int heightSpec) {
					int cap = Sheet.this.heightCap;
					super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.UNSPECIFIED ? Math.min(cap, View.MeasureSpec.getSize(heightSpec)) : cap, View.MeasureSpec.AT_MOST));
				}
			};
			area.setFillViewport(false); area.setVerticalScrollBarEnabled(false); area.setDefaultFocusHighlightEnabled(false);
			pad(body, 16, 0, 16, 4); area.addView(body, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); frame.addView(area, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			divider(frame); pad(footer, 16, 11, 16, 19); frame.addView(footer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
			dialog.setContentView(frame);
			dialog.setOnDismissListener(ignored -> { if (overlay == dialog) overlay = null; });
		}

		void addFooter(Button secondary, Button primary, Runnable onSecondary, Runnable onPrimary, boolean stacked) {
			secondary.setOnClickListener(ignored -> onSecondary.run());
			if (primary != null) primary.setOnClickListener(ignored -> onPrimary.run());
			if (primary == null) { footer.addView(secondary, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return; }
			if (stacked) { footer.addView(primary, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(footer, 8); footer.addView(secondary, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); return; }
			LinearLayout pair = row(); pair.addView(secondary, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 0.82f)); space(pair, 8); pair.addView(primary, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.35f));
			footer.addView(pair, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		}

		void show() {
			if (isFinishing() || isDestroyed()) return;
			closeOverlay();
			Window window = dialog.getWindow(); if (window == null) return;
			Rect visible = new Rect(); KitchenActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
			int width = visible.width() > 0 ? visible.width() : getResources().getDisplayMetrics().widthPixels;
			int height = visible.height() > 0 ? visible.height() : getResources().getDisplayMetrics().heightPixels;
			int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
			head.measure(widthSpec, View.MeasureSpec.UNSPECIFIED); footer.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			heightCap = Math.max(dp(75), height - head.getMeasuredHeight() - footer.getMeasuredHeight() - dp(47));
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.setGravity(Gravity.BOTTOM);
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(0.56f);
			overlay = dialog; dialog.show(); window.setLayout(MATCH_PARENT, WRAP_CONTENT);
		}

		void dismiss() { dialog.dismiss(); }
	}

	private class Clock extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Clock(Context context) { super(context); }

		@Override protected void onDraw(Canvas canvas) {
			paint.setColor(0xff666666); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(KitchenActivity.this.dp(1.3f));
			float centerX = getWidth() / 2f, centerY = getHeight() / 2f, radius = Math.min(centerX, centerY) - KitchenActivity.this.dp(2);
			canvas.drawCircle(centerX, centerY, radius, paint);
			canvas.drawLine(centerX, centerY, centerX, centerY - 0.6f * radius, paint);
			canvas.drawLine(centerX, centerY, centerX + 0.5f * radius, centerY + radius * 0.2f, paint);
		}
	}

	private static class ApiError extends IOException {
		final int code;

		ApiError(int code) { this.code = code; }
	}
}
