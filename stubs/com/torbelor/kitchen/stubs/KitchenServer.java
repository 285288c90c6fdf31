/*
 * Stand-in for the kitchen server, which this project does not hold: a small working HTTP server on a
 * free local port, with in-memory accounts, stations, order lines and completions, serving the calls
 * that KitchenActivity makes (login, stations, the server-sent event stream, workflow, logout, images).
 * A till's new orders arrive through order() or POST /till/order; failNextWorkflow() makes the next
 * workflow call answer 500 after it was applied, as when a reply is lost.
 */
package com.torbelor.kitchen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class KitchenServer {
	/** A dish of the menu: its names, the station that makes it and its picture colour. */
	private record Dish(int station, JSONObject name, String image, int color) {}
	private record Account(String password, boolean kitchen, Set<Integer> stations) {}
	private record Session(String account, String csrf) {}
	private record Answer(int code, String body) {}
	private static final class Line {
		final String id; final int station; final Dish dish; final String kind, table, number, note; final Instant created;
		int pending, cooking, version = 1; Instant startedAt;
		Line(String id, int station, Dish dish, String kind, String table, String number, String note, int quantity, Instant created) {
			this.id = id; this.station = station; this.dish = dish; this.kind = kind; this.table = table; this.number = number; this.note = note; this.pending = quantity; this.created = created;
		}
	}
	private record Completion(int station, Dish dish, int quantity, Instant at, JSONArray tables) {}
	private record Stream(Session session, int station, BlockingQueue<String> events) {}

	public final String host;
	public volatile long pingMillis = 10000;
	private final HttpServer http;
	private final Map<Integer, String> stations = new LinkedHashMap<>();
	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Dish> menu = new LinkedHashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Integer> failures = new HashMap<>();
	private final List<Line> lines = new ArrayList<>();
	private final List<Completion> completions = new ArrayList<>();
	private final Map<String, Answer> answered = new HashMap<>();
	private final List<Stream> streams = new CopyOnWriteArrayList<>();
	/** Every workflow request body that reached the server, in order. */
	public final List<JSONObject> workflowCalls = new CopyOnWriteArrayList<>();
	private volatile boolean failNext, offline;
	private int orders = 0;

	/** Listens on the loopback port given, or on a free one for 0. */
	public KitchenServer(int port) throws IOException {
		stations.put(3, "热菜"); stations.put(5, "冷菜");
		accounts.put("chef", new Account("chef123", true, Set.of(3)));
		accounts.put("lead", new Account("lead123", true, Set.of(3, 5)));
		accounts.put("idle", new Account("idle123", true, Set.of()));
		accounts.put("cashier", new Account("cash123", false, Set.of(3)));
		dish(3, "宫保鸡丁", "Kung Pao chicken", "ไก่ผัดกังเปา", "ကုန်ပေါင်ကြက်သား", 0xffc0392b);
		dish(3, "麻婆豆腐", "Mapo tofu", "", "", 0xffd35400);
		dish(3, "扬州炒饭", "", "", "", 0xfff1c40f);
		dish(5, "拍黄瓜", "Smashed cucumber", "แตงกวาทุบ", "", 0xff27ae60);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "kitchen-server"); thread.setDaemon(true); return thread; }));
		http.createContext("/", this::serve);
		http.start();
		host = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	private void dish(int station, String zh, String en, String th, String my, int color) {
		JSONObject name = new JSONObject(Map.of("zh", zh, "en", en, "th", th, "my", my));
		menu.put(zh, new Dish(station, name, "/images/" + menu.size() + ".png", color));
	}

	public void stop() { http.stop(0); }

	/**
	 * A till's new order: the dish goes to the station that makes it. table is a table number or name
	 * (dine in), "pickup" or "delivery", or "" for none given.
	 */
	public synchronized void order(String dish, String table, int quantity, String note) throws JSONException { order(dish, table, quantity, note, Instant.now()); }

	public synchronized void order(String dishName, String table, int quantity, String note, Instant created) throws JSONException {
		Dish dish = menu.computeIfAbsent(dishName, name -> new Dish(3, new JSONObject(Map.of("zh", name)), "/images/" + menu.size() + ".png", 0xff7f8c8d));
		String kind = table.equals("pickup") || table.equals("delivery") ? table : "dine_in";
		String number = String.format("T-%04d", ++orders);
		lines.add(new Line(UUID.randomUUID().toString(), dish.station, dish, kind, kind.equals("dine_in") ? table : "", number, note, quantity, created));
		push(dish.station);
	}

	/** The next workflow call is applied but answered with 500, as when its reply is lost. */
	public void failNextWorkflow() { failNext = true; }

	/** With the network down every call fails at once and the open streams are cut. */
	public void network(boolean up) {
		offline = !up;
		if (!up) for (Stream stream : streams) stream.events.offer("");
	}

	/** Ends every session of the account, as when it expires; its streams get unavailable 401. */
	public void expire(String account) {
		sessions.values().removeIf(session -> session.account.equals(account));
		for (Stream stream : streams) if (stream.session.account.equals(account)) stream.events.offer("event: unavailable\ndata: 401\n\n");
	}

	private void serve(HttpExchange exchange) throws IOException {
		try (exchange) {
			if (offline) return;
			String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
			if (path.startsWith("/images/")) { image(exchange, path); return; }
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals("/till/order")) { JSONObject order = new JSONObject(body); order(order.getString("dish"), order.optString("table"), order.getInt("quantity"), order.optString("note")); reply(exchange, 200, "{}"); return; }
			if (path.equals("/api/admin/login") && method.equals("POST")) { login(exchange, new JSONObject(body)); return; }
			Session session = sessions.get(cookie(exchange));
			boolean post = method.equals("POST");
			if (session == null || post && !session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) { reply(exchange, 401, "{}"); return; }
			Account account = accounts.get(session.account);
			if (path.equals("/api/admin/logout") && post) { sessions.remove(cookie(exchange)); reply(exchange, 200, "{}"); return; }
			if (path.equals("/api/kitchen/stations")) {
				JSONArray list = new JSONArray();
				for (Map.Entry<Integer, String> station : stations.entrySet()) if (account.stations.contains(station.getKey())) list.put(new JSONObject().put("id", station.getKey()).put("name", station.getValue()));
				reply(exchange, 200, list.toString()); return;
			}
			if (path.equals("/api/kitchen/mobile/stream")) { stream(exchange, session, account); return; }
			if (path.equals("/api/kitchen/mobile/workflow") && post) { workflow(exchange, account, new JSONObject(body)); return; }
			reply(exchange, 404, "{}");
		} catch (Exception error) {
			if (!(error instanceof IOException)) try { reply(exchange, 400, "{}"); } catch (IOException ignored) {}
		}
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header != null) for (String part : header.split(";")) if (part.trim().startsWith("hs_session=")) return part.trim().substring(11);
		return "";
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private synchronized void login(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
		String name = body.optString("username"); Account account = accounts.get(name);
		int failed = failures.getOrDefault(name, 0);
		if (failed >= 5) { reply(exchange, 429, "{}"); return; }
		if (account == null || !account.password.equals(body.optString("password"))) { failures.put(name, failed + 1); reply(exchange, 401, "{}"); return; }
		failures.remove(name);
		if (!account.kitchen) { reply(exchange, 403, "{}"); return; }
		String id = UUID.randomUUID().toString(), csrf = UUID.randomUUID().toString();
		sessions.put(id, new Session(name, csrf));
		exchange.getResponseHeaders().add("Set-Cookie", "hs_session=" + id + "; Path=/; HttpOnly");
		reply(exchange, 200, new JSONObject().put("csrf", csrf).toString());
	}

	private void stream(HttpExchange exchange, Session session, Account account) throws Exception {
		String query = exchange.getRequestURI().getQuery(); int station = 0;
		for (String part : query == null ? new String[0] : query.split("&")) if (part.startsWith("station_id=")) station = Integer.parseInt(part.substring(11));
		if (!account.stations.contains(station)) { reply(exchange, 403, "{}"); return; }
		Stream stream = new Stream(session, station, new LinkedBlockingQueue<>());
		exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
		exchange.sendResponseHeaders(200, 0);
		OutputStream out = exchange.getResponseBody();
		streams.add(stream);
		try {
			String event = "event: queue\ndata: " + snapshot(station) + "\n\n";
			while (true) {
				out.write(event.getBytes(StandardCharsets.UTF_8)); out.flush();
				if (event.startsWith("event: unavailable")) return;
				event = stream.events.poll(pingMillis, TimeUnit.MILLISECONDS);
				if (event == null) event = "event: ping\ndata: " + new JSONObject().put("server_time", Instant.now().toString()) + "\n\n";
				if (event.isEmpty() || offline) return;
			}
		} finally { streams.remove(stream); }
	}

	private void push(int station) throws JSONException {
		for (Stream stream : streams) if (stream.station == station) stream.events.offer("event: queue\ndata: " + snapshot(station) + "\n\n");
	}

	private synchronized void workflow(HttpExchange exchange, Account account, JSONObject request) throws IOException, JSONException {
		workflowCalls.add(request);
		String requestId = request.getString("request_id"); Answer answer = answered.get(requestId);
		if (answer == null) { answer = apply(account, request); if (answer.code == 200) answered.put(requestId, answer); }
		if (failNext) { failNext = false; reply(exchange, 500, "{}"); return; }
		reply(exchange, answer.code, answer.body);
	}

	private Answer apply(Account account, JSONObject request) throws JSONException {
		int station = request.getInt("station_id"); boolean start = request.getString("action").equals("start");
		if (!account.stations.contains(station)) return new Answer(403, "{}");
		if (!start && !request.getString("action").equals("serve")) return new Answer(400, "{}");
		JSONArray portions = request.getJSONArray("portions"); List<Line> chosen = new ArrayList<>();
		for (int index = 0; index < portions.length(); index++) {
			JSONObject portion = portions.getJSONObject(index); int quantity = portion.getInt("quantity");
			Line line = null; String id = portion.getString("line_id");
			for (Line candidate : lines) if (candidate.id.equals(id) && candidate.station == station) line = candidate;
			if (line == null || line.version != portion.getInt("version") || quantity <= 0 || quantity > (start ? line.pending : line.cooking)) return new Answer(409, "{}");
			chosen.add(line);
		}
		if (chosen.isEmpty()) return new Answer(409, "{}");
		Instant now = Instant.now(); Map<Dish, List<Integer>> served = new LinkedHashMap<>();
		for (int index = 0; index < chosen.size(); index++) {
			Line line = chosen.get(index); int quantity = portions.getJSONObject(index).getInt("quantity"); line.version++;
			if (start) { line.pending -= quantity; line.cooking += quantity; line.startedAt = now; }
			else { line.cooking -= quantity; served.computeIfAbsent(line.dish, dish -> new ArrayList<>()).add(index); }
		}
		for (Map.Entry<Dish, List<Integer>> entry : served.entrySet()) {
			JSONArray tables = new JSONArray(); int total = 0;
			for (int index : entry.getValue()) { Line line = chosen.get(index); int quantity = portions.getJSONObject(index).getInt("quantity"); total += quantity; tables.put(place(line).put("quantity", quantity)); }
			completions.add(new Completion(station, entry.getKey(), total, now, tables));
		}
		lines.removeIf(line -> line.pending == 0 && line.cooking == 0);
		push(station);
		return new Answer(200, "{\"ok\":true}");
	}

	/** Records portions served at a given time, as a completion of an earlier day would stand. */
	public synchronized void served(String dishName, int quantity, Instant at) throws JSONException {
		Dish dish = menu.get(dishName);
		completions.add(new Completion(dish.station, dish, quantity, at, new JSONArray().put(new JSONObject().put("kind", "pickup").put("number", String.format("T-%04d", ++orders)).put("quantity", quantity))));
		push(dish.station);
	}

	private static JSONObject place(Line line) throws JSONException {
		return new JSONObject().put("kind", line.kind).put("table", line.table).put("table_name", line.table).put("number", line.number);
	}

	private synchronized String snapshot(int station) throws JSONException {
		Instant now = Instant.now(), dayAgo = now.minus(24, ChronoUnit.HOURS); ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		JSONArray history = new JSONArray(); int completedQuantity = 0; long[] totals = new long[3];
		Map<Dish, long[]> perDish = new LinkedHashMap<>();
		List<Completion> newestFirst = new ArrayList<>(completions); newestFirst.sort((a, b) -> b.at.compareTo(a.at));
		for (Completion done : newestFirst) {
			if (done.station != station) continue;
			if (done.at.isAfter(dayAgo)) { completedQuantity += done.quantity; history.put(new JSONObject().put("name", done.dish.name).put("image", done.dish.image).put("quantity", done.quantity).put("created", done.at.toString()).put("tables", done.tables)); }
			LocalDate day = done.at.atZone(zone).toLocalDate(); long[] counts = perDish.computeIfAbsent(done.dish, dish -> new long[3]);
			for (long[] target : new long[][] { totals, counts }) { if (day.equals(today)) target[0] += done.quantity; if (day.equals(today.minusDays(1))) target[1] += done.quantity; target[2] += done.quantity; }
		}
		JSONArray items = new JSONArray();
		for (Map.Entry<Dish, long[]> entry : perDish.entrySet()) items.put(new JSONObject().put("name", entry.getKey().name).put("image", entry.getKey().image).put("today", entry.getValue()[0]).put("yesterday", entry.getValue()[1]).put("total", entry.getValue()[2]));
		return new JSONObject().put("server_time", now.toString()).put("groups", groups(station, true)).put("preparing", groups(station, false)).put("completed", history)
				.put("completed_quantity", completedQuantity).put("stats", new JSONObject().put("today", totals[0]).put("yesterday", totals[1]).put("total", totals[2]).put("items", items)).toString();
	}

	/** Lines of one stage grouped by dish, the group waiting longest first. */
	private JSONArray groups(int station, boolean pending) throws JSONException {
		Map<Dish, JSONObject> groups = new LinkedHashMap<>(); List<Line> waiting = new ArrayList<>(lines); waiting.sort((a, b) -> a.created.compareTo(b.created));
		for (Line line : waiting) {
			int quantity = pending ? line.pending : line.cooking; if (line.station != station || quantity == 0) continue;
			JSONObject group = groups.get(line.dish);
			if (group == null) groups.put(line.dish, group = new JSONObject().put("name", line.dish.name).put("image", line.dish.image).put("quantity", 0).put("lines", new JSONArray()));
			JSONObject entry = place(line).put("line_id", line.id).put("version", line.version).put("quantity", quantity).put("note", line.note).put("created", line.created.toString());
			if (!pending) entry.put("started_at", line.startedAt.toString());
			group.put("quantity", group.getInt("quantity") + quantity); group.getJSONArray("lines").put(entry);
		}
		return new JSONArray(groups.values());
	}

	private void image(HttpExchange exchange, String path) throws IOException {
		Dish dish = menu.values().stream().filter(candidate -> candidate.image.equals(path)).findFirst().orElse(null);
		if (dish == null) { reply(exchange, 404, "{}"); return; }
		BufferedImage picture = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D canvas = picture.createGraphics(); canvas.setColor(Color.WHITE); canvas.fillRect(0, 0, 96, 96); canvas.setColor(new Color(dish.color)); canvas.fillOval(8, 8, 80, 80); canvas.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ImageIO.write(picture, "png", bytes);
		exchange.getResponseHeaders().set("Content-Type", "image/png"); exchange.sendResponseHeaders(200, bytes.size()); exchange.getResponseBody().write(bytes.toByteArray());
	}

	public static void main(String[] args) throws Exception {
		KitchenServer server = new KitchenServer(0);
		System.out.println("Kitchen stand-in server on " + server.host + " (accounts chef/chef123, lead/lead123, idle/idle123, cashier/cash123)");
		Thread.currentThread().join();
	}
}
