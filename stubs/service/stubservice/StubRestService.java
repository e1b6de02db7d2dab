// Stands in for the app's REST service (Service.java, /img/{id}, /views/...): works in memory from /seed.json,
// whose facebookUsers (access token -> name) stand in for Facebook's own lookup of a token.
package stubservice;

import com.google.gson.Gson;
import com.melbevan.mytrip.dto.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubRestService {
	public static class User { public String name, facebookToken; }
	public static class Post { public String userToken, message, tripKey; public int imageId; }
	public static class TripRec { public String userToken, name; public int placeId; }
	static class Seed { AppSettings settings; Map<String, String> facebookUsers; Place[] places; }

	static final Map<String, String[]> PAGES = Map.of(
		"legal", new String[] { "Terms and Privacy", "الشروط والخصوصية",
			"<h2 id=\"terms\">Terms of use</h2><p>The app is offered as is, to plan and share trips. Be kind in what you post.</p>"
			+ "<h2 id=\"privacy\">Privacy</h2><p>We keep your name, your posts and the places you add, and post to Facebook only when you ask.</p>",
			"<h2 id=\"terms\">شروط الاستخدام</h2><p>يُقدَّم التطبيق كما هو لتخطيط الرحلات ومشاركتها. كن لطيفاً فيما تنشر.</p>"
			+ "<h2 id=\"privacy\">الخصوصية</h2><p>نحتفظ باسمك ومنشوراتك والأماكن التي تضيفها، ولا ننشر على فيسبوك إلا بطلبك.</p>" },
		"help", new String[] { "Help", "مساعدة",
			"<p>Tap a pin to see a place, long-press the map to add one, and start a trip from My Trips.</p>",
			"<p>المس دبوساً لعرض مكان، واضغط مطولاً على الخريطة لإضافة مكان، وابدأ رحلة من رحلاتي.</p>" },
		"advert", new String[] { "Discover more", "اكتشف المزيد",
			"<p>New places are waiting near you. Open the map and explore.</p>",
			"<p>أماكن جديدة بانتظارك بالقرب منك. افتح الخريطة واستكشف.</p>" },
		"banner", new String[] { "Have a safe trip", "رحلة آمنة",
			"<p>Take a break every two hours on long drives.</p>",
			"<p>خذ استراحة كل ساعتين في الرحلات الطويلة.</p>" });

	public final Map<String, User> users = new ConcurrentHashMap<>();
	public final Map<Integer, Place> places = new ConcurrentSkipListMap<>();
	public final Map<Integer, Map<String, Integer>> ratings = new ConcurrentHashMap<>();
	public final List<Integer> reports = new CopyOnWriteArrayList<>();
	public final List<Post> posts = new CopyOnWriteArrayList<>();
	public final Map<String, TripRec> trips = new ConcurrentHashMap<>();
	public final Map<Integer, byte[]> images = new ConcurrentHashMap<>();
	public final Map<String, String> facebookUsers = new ConcurrentHashMap<>();
	public volatile AppSettings settings;
	public final AtomicInteger busy = new AtomicInteger(); // requests being answered
	final Gson gson = new Gson();
	int nextId;
	HttpServer server;
	ExecutorService pool;

	public static StubRestService start(int port) throws IOException {
		StubRestService s = new StubRestService();
		s.reset();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", ex -> {
			s.busy.incrementAndGet();
			try {
				s.handle(ex);
			} finally {
				s.busy.decrementAndGet();
			}
		});
		s.server.setExecutor(s.pool = Executors.newCachedThreadPool());
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public synchronized void reset() throws IOException {
		Seed s;
		try (Reader r = new InputStreamReader(StubRestService.class.getResourceAsStream("/seed.json"), UTF_8)) {
			s = gson.fromJson(r, Seed.class);
		}
		users.clear(); places.clear(); ratings.clear(); reports.clear(); posts.clear(); trips.clear(); images.clear();
		facebookUsers.clear();
		facebookUsers.putAll(s.facebookUsers);
		settings = s.settings;
		nextId = 1;
		for (Place p : s.places) {
			places.put(p.id, p);
			nextId = Math.max(nextId, p.id + 1);
			for (PlaceImage i : p.images) {
				images.put(i.imageId, jpeg(Color.getHSBColor(p.id / 7f, 0.5f, 0.9f)));
				nextId = Math.max(nextId, i.imageId + 1);
			}
		}
	}

	static byte[] jpeg(Color c) throws IOException {
		BufferedImage b = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = b.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 320, 240);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(b, "jpg", out);
		return out.toByteArray();
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "text/html; charset=utf-8";
		String[] s = path.split("/");
		byte[] out = null;
		try {
			if (path.startsWith("/api/")) {
				Object r;
				try {
					r = api(ex, path.substring(4));
				} catch (RuntimeException e) {
					r = err("bad request: " + e);
				}
				out = gson.toJson(r).getBytes(UTF_8);
				type = "application/json; charset=utf-8";
			} else if (s.length == 3 && s[1].equals("img")) {
				out = images.get(Integer.valueOf(s[2]));
				type = "image/jpeg";
			} else if (s.length > 3 && s[1].equals("views") && (s.length == 4 || s.length == 5 && s[3].equals("timeline"))) {
				String h = view(s[2].equals("ar"), s[3], s.length == 5 ? s[4] : null);
				out = h == null ? null : h.getBytes(UTF_8);
			}
		} catch (NumberFormatException e) {
		}
		int code = 200;
		if (out == null) {
			code = 404;
			out = "not found".getBytes(UTF_8);
			type = "text/plain";
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("success", true);
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> err(String e) {
		Map<String, Object> m = ok("error", e);
		m.put("success", false);
		return m;
	}

	<T> T body(HttpExchange ex, Class<T> c) {
		return gson.fromJson(new InputStreamReader(ex.getRequestBody(), UTF_8), c);
	}

	int image(String base64) {
		images.put(nextId, Base64.getMimeDecoder().decode(base64));
		return nextId++;
	}

	static int firstImage(Place p) {
		return p.images.length > 0 ? p.images[0].imageId : 0;
	}

	Post post(String tok, String msg, int imageId, String tripKey) {
		Post p = new Post();
		p.userToken = tok;
		p.message = msg;
		p.imageId = imageId;
		p.tripKey = tripKey;
		posts.add(p);
		return p;
	}

	synchronized Map<String, Object> api(HttpExchange ex, String p) {
		String m = ex.getRequestMethod(), tok = ex.getRequestHeaders().getFirst("X-Auth-Token");
		if (p.equals("/ping"))
			return ok();
		if (p.equals("/settings"))
			return ok("settings", settings);
		User u = tok == null ? null : users.get(tok);
		if (p.equals("/user") && m.equals("POST")) {
			UserRequest q = body(ex, UserRequest.class);
			String fb = q == null ? null : q.facebookToken, name = fb == null ? null : facebookUsers.get(fb);
			if (fb != null && name == null)
				return err("unknown Facebook token");
			if (tok == null) {
				u = new User();
				users.put(tok = UUID.randomUUID().toString(), u);
			} else if (u == null)
				return err("unknown X-Auth-Token");
			if (fb != null) {
				u.facebookToken = fb;
				u.name = name;
			}
			return ok("token", tok, "name", u.name);
		}
		if (u == null)
			return err("unknown X-Auth-Token");
		switch (m + " " + p) {
		case "GET /places":
			return ok("places", new ArrayList<>(places.values()));
		case "POST /place": {
			NewPlaceRequest q = body(ex, NewPlaceRequest.class);
			Place n = new Place();
			n.id = nextId++;
			n.category = q.category;
			n.latitude = q.latitude;
			n.longitude = q.longitude;
			n.name = Map.of("en", q.name, "ar", q.name);
			n.description = Map.of("en", q.description, "ar", q.description);
			PlaceImage i = new PlaceImage();
			i.imageId = image(q.image);
			i.creditLink = "";
			n.images = new PlaceImage[] { i };
			places.put(n.id, n);
			return ok("place", n);
		}
		case "POST /place/share": {
			PlaceShareRequest q = body(ex, PlaceShareRequest.class);
			Place pl = places.get(q.placeId);
			if (q.facebookToken == null || !facebookUsers.containsKey(q.facebookToken))
				return err("unknown Facebook token");
			if (pl == null)
				return err("unknown place");
			post(tok, q.message, firstImage(pl), null);
			return ok();
		}
		case "POST /trip": {
			NewTripRequest q = body(ex, NewTripRequest.class);
			if (!places.containsKey(q.placeId))
				return err("unknown place");
			TripRec t = new TripRec();
			t.userToken = tok;
			t.name = q.name;
			t.placeId = q.placeId;
			String key = UUID.randomUUID().toString().replace("-", "");
			trips.put(key, t);
			return ok("key", key);
		}
		case "POST /trip/post": {
			TripShareRequest q = body(ex, TripShareRequest.class);
			TripRec t = q.key == null ? null : trips.get(q.key);
			if (t == null || !t.userToken.equals(tok))
				return err("unknown trip");
			Place pl = places.get(t.placeId);
			post(tok, q.message, q.image != null ? image(q.image) : pl == null ? 0 : firstImage(pl), q.key);
			return ok();
		}
		case "GET /user/posts": {
			List<MyPost> l = new ArrayList<>();
			for (Post x : posts)
				if (x.userToken.equals(tok)) {
					MyPost mp = new MyPost();
					mp.message = x.message;
					mp.imageId = x.imageId;
					l.add(mp);
				}
			return ok("posts", l);
		}
		}
		if (m.equals("POST") && p.matches("/place/\\d+")) {
			int id = Integer.parseInt(p.substring(7));
			Place pl = places.get(id);
			PlaceRequest q = body(ex, PlaceRequest.class);
			if (pl == null)
				return err("unknown place");
			if (q.rating > 0) {
				Map<String, Integer> r = ratings.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
				r.put(tok, q.rating);
				pl.rating = (int) Math.round(r.values().stream().mapToInt(Integer::intValue).average().orElse(0));
			}
			if (q.flag)
				reports.add(id);
			return ok();
		}
		return err("unknown call " + m + " " + p);
	}

	synchronized String view(boolean ar, String page, String key) {
		String title, body;
		if (key != null) {
			TripRec t = trips.get(key);
			if (t == null)
				return null;
			title = (ar ? "يوميات الرحلة: " : "Trip timeline: ") + esc(t.name);
			StringBuilder b = new StringBuilder();
			for (Post x : posts)
				if (key.equals(x.tripKey))
					b.append("<p>").append(esc(x.message)).append("</p><img src=\"/img/").append(x.imageId).append("\" width=\"100%\">");
			body = b.toString();
		} else {
			String[] v = PAGES.get(page);
			if (v == null)
				return null;
			title = v[ar ? 1 : 0];
			body = v[ar ? 3 : 2];
		}
		return "<!DOCTYPE html><html lang=\"" + (ar ? "ar\" dir=\"rtl" : "en") + "\"><head><meta charset=\"utf-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title
			+ "</h1>" + body + "</body></html>";
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
		System.out.println("stub service on http://localhost:" + (args.length > 0 ? args[0] : "18089"));
	}
}
