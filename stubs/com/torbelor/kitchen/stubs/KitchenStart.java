/*
 * The start: runs KitchenActivity under Robolectric, its host here, against the stand-in KitchenServer, keeps the main
 * looper going in real time, prints the visible texts (sheets and toasts too) whenever they change, and takes typed
 * commands from stdin, a line each (help lists them), so a whole run can be replayed from a file or pipe.
 */
package com.torbelor.kitchen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torbelor.kitchen.KitchenActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KitchenStart {
	private static final String HELP = String.join("\n",
			"tap TEXT              tap the view showing TEXT (or, if none shows it whole, the first whose text starts so)",
			"tap-nth N TEXT        tap the N-th (from 1) view showing TEXT",
			"type N TEXT           type TEXT into the N-th (from 1) text field",
			"back                  cancel the open sheet",
			"wait S                let S seconds pass",
			"restart               close the app and open it again",
			"order DISH TABLE Q [NOTE]  a till's new order; TABLE is a table, pickup, delivery or - for none",
			"fail                  the next workflow call fails",
			"network down|up       drop or restore the network",
			"lock allow|forbid     allow or forbid lock task for this package, then bring the app back to the front",
			"lock                  show whether lock task is on",
			"screen                show the screen again",
			"help, quit");

	public static void main(String[] args) { System.exit(JUnitCore.runClasses(KitchenStart.class).wasSuccessful() ? 0 : 1); }

	private KitchenServer server;
	private ActivityController<KitchenActivity> controller;

	@Test public void run() throws Exception {
		server = new KitchenServer(0); System.setProperty("kitchen.host", server.host); AndroidKeyStoreStandIn.install();
		System.out.println("Stand-in server on " + server.host + " (accounts chef/chef123, lead/lead123, idle/idle123, cashier/cash123). Type help.");
		BlockingQueue<String> input = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) { for (String line; (line = in.readLine()) != null;) input.add(line.trim()); } catch (Exception ignored) {}
			input.add("quit");
		}); reader.setDaemon(true); reader.start();
		controller = Robolectric.buildActivity(KitchenActivity.class).setup();
		String shown = ""; int toasts = 0; long readAt = 0;
		while (true) {
			step(100);
			String now = String.join(" | ", texts(controller.get()));
			if (!now.equals(shown)) System.out.println("screen: " + (shown = now));
			if (toasts < ShadowToast.shownToastCount()) { toasts = ShadowToast.shownToastCount(); System.out.println("toast: " + ShadowToast.getTextOfLatestToast()); }
			if (System.currentTimeMillis() < readAt) continue;
			String line = input.poll(); if (line == null || line.isEmpty()) continue;
			System.out.println("> " + line); readAt = System.currentTimeMillis() + 500;
			String[] words = line.split("\\s+", 2); String rest = words.length > 1 ? words[1] : "";
			try {
				switch (words[0]) {
					case "quit": controller.pause().stop().destroy(); server.stop(); return;
					case "help": System.out.println(HELP); break;
					case "tap": report(tap(controller.get(), rest, 0)); break;
					case "tap-nth": { String[] parts = rest.split(" ", 2); report(tap(controller.get(), parts[1], Integer.parseInt(parts[0]) - 1)); break; }
					case "type": { String[] parts = rest.split(" ", 2); type(controller.get(), Integer.parseInt(parts[0]) - 1, parts.length > 1 ? parts[1] : ""); break; }
					case "back": if (sheet() != null) sheet().cancel(); else System.out.println("no sheet is open"); break;
					case "wait": readAt = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000); break;
					case "restart": controller.pause().stop().destroy(); controller = Robolectric.buildActivity(KitchenActivity.class).setup(); shown = ""; break;
					case "order": { String[] parts = rest.split("\\s+", 4); server.order(parts[0], parts[1].equals("-") ? "" : parts[1], Integer.parseInt(parts[2]), parts.length > 3 ? parts[3] : ""); break; }
					case "fail": server.failNextWorkflow(); break;
					case "network": network(rest.equals("up")); break;
					case "lock": if (!rest.isEmpty()) { lockTask(controller.get(), rest.equals("allow")); controller.pause().resume(); } System.out.println("lock task: " + (lockTaskOn(controller.get()) ? "on" : "off")); break;
					case "screen": shown = ""; break;
					default: System.out.println("unknown command; type help");
				}
			} catch (RuntimeException error) { System.out.println("could not do that: " + error); }
		}
	}

	private static void report(String refusal) { if (refusal != null) System.out.println(refusal); }

	/** Drops the network at the server, or restores it and tells the registered default-network callbacks. */
	private void network(boolean up) { server.network(up); if (up) networkAvailable(controller.get()); }

	public static void networkAvailable(Activity activity) {
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) callback.onAvailable(manager.getActiveNetwork());
	}

	/** Lets the main looper run for the given time in small slices, as the clock moves on, so that it takes posts from other threads as they come. */
	public static void step(long millis) {
		for (long slice = Math.min(millis, 20), done = 0; done < millis; done += slice) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice));
			try { Thread.sleep(slice); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
		}
	}

	/** The visible views of the activity's window, then of the open sheet. */
	public static List<View> views(Activity activity) {
		List<View> views = new ArrayList<>(); collect(activity.getWindow().getDecorView(), views);
		if (sheet() != null) collect(sheet().getWindow().getDecorView(), views);
		return views;
	}

	private static Dialog sheet() { Dialog dialog = ShadowDialog.getLatestDialog(); return dialog != null && dialog.isShowing() ? dialog : null; }

	private static void collect(View view, List<View> views) {
		if (view.getVisibility() != View.VISIBLE) return;
		views.add(view);
		if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) collect(((ViewGroup) view).getChildAt(index), views);
	}

	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		for (View view : views(activity)) if (view instanceof TextView && !(view instanceof EditText) && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
		return texts;
	}

	/** Taps the n-th (from 0) view showing the text, on the open sheet if there is one, through its nearest clickable parent; returns why not, or null. */
	public static String tap(Activity activity, String text, int nth) {
		List<View> exact = new ArrayList<>(), starting = new ArrayList<>(), touchable = new ArrayList<>();
		if (sheet() == null) touchable = views(activity); else collect(sheet().getWindow().getDecorView(), touchable);
		for (View view : touchable) if (view instanceof TextView && !(view instanceof EditText)) { String shown = ((TextView) view).getText().toString(); if (shown.equals(text)) exact.add(view); else if (shown.startsWith(text)) starting.add(view); }
		List<View> found = exact.isEmpty() ? starting : exact;
		if (nth >= found.size()) return "no such text: " + text;
		View view = found.get(nth);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
		if (!view.isEnabled()) return "not enabled: " + text;
		view.performClick(); return null;
	}

	public static void type(Activity activity, int nth, String text) {
		List<EditText> fields = new ArrayList<>();
		for (View view : views(activity)) if (view instanceof EditText) fields.add((EditText) view);
		fields.get(nth).setText(text);
	}

	/** Allows or forbids lock task for the app's package, as a device owner's policy would. */
	public static void lockTask(Activity activity, boolean allowed) {
		DevicePolicyManager policy = activity.getSystemService(DevicePolicyManager.class); ComponentName owner = new ComponentName(activity, KitchenActivity.class);
		shadowOf(policy).setDeviceOwner(owner); policy.setLockTaskPackages(owner, allowed ? new String[] { activity.getPackageName() } : new String[0]);
	}

	public static boolean lockTaskOn(Activity activity) { return activity.getSystemService(ActivityManager.class).getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE; }
}
