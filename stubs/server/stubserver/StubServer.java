// Stand-in for the store's backend, the Qiniu upload host, the image host and the chat server, none of which can be
// had: one small server doing their work in memory. Every host the app names resolves here (stubs/hosts); http on
// port 80, https on 443 with the key that stubs/keystore.sh makes (a password or token over http is refused).
// Backend calls are "/v1_1_1/index.php?route=...": one handler dispatches on the route. Each area registers its
// routes in its own file (see ensureStarted). Other paths serve or take files. Routes "simulate/..." bring in what
// only an outside system or a device creates; tests and a person trying the app call them.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	/** A backend call: returns a JSONObject (sent as JSON) or a byte[] (sent as a file). */
	public interface Route {
		Object handle(Req req) throws Exception;
	}

	/** A refused call: answered {"status":0,"error":message}, the key Common.showError reads. */
	public static class Fail extends Exception {
		public Fail(String message) {
			super(message);
		}
	}

	/** One request: its query and form fields, its multipart files and its body. */
	public static class Req {
		public final String host;
		public final String path;
		public final byte[] body;
		public final Map<String, String> params = new HashMap<>();
		public final Map<String, byte[]> files = new HashMap<>();

		Req(HttpExchange exchange) throws Exception {
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "");
			path = exchange.getRequestURI().getPath();
			body = exchange.getRequestBody().readAllBytes();
			parseForm(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			} else if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			}
		}

		private void parseForm(String form) throws Exception {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}

		private void parseMultipart(String boundary) {
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
				int headEnd = part.indexOf("\r\n\r\n");
				if (headEnd < 0) {
					continue;
				}
				String head = part.substring(0, headEnd);
				String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
				byte[] value = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				if (head.contains("filename=")) {
					files.put(name, value);
				} else {
					params.put(name, new String(value, StandardCharsets.UTF_8));
				}
			}
		}

		/** The field's value, "" when absent. */
		public String p(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		/** The field's value, refused when absent or empty. */
		public String need(String name) throws Fail {
			if (p(name).isEmpty()) {
				throw new Fail("缺少参数" + name);
			}
			return p(name);
		}

		public int page() {
			return p("page").isEmpty() ? 1 : Integer.parseInt(p("page"));
		}

		public int limit() {
			return p("limit").isEmpty() ? 10 : Integer.parseInt(p("limit"));
		}

		/** The staff member whose access_token this is, in the store the call names; refused otherwise. */
		public JSONObject user() throws Fail {
			JSONObject user = TOKENS.get(p("access_token"));
			if (user == null || !user.optString("store_id").equals(p("store_id"))) {
				throw new Fail("登录已失效，请重新登录");
			}
			return user;
		}
	}

	public static final Map<String, Route> ROUTES = new HashMap<>();
	/** Files served by path, for instance "/<key>" on the image host. */
	public static final Map<String, byte[]> FILES = new HashMap<>();
	/** access_token -> the staff member it was issued to. */
	public static final Map<String, JSONObject> TOKENS = new HashMap<>();
	/** The stored data by table name; the seed's arrays are the first rows. */
	public static final Map<String, JSONArray> TABLES = new HashMap<>();
	private static final Map<String, Integer> LAST_IDS = new HashMap<>();
	private static boolean started;

	public static void main(String[] args) throws Exception {
		ensureStarted();
		Thread.currentThread().join();
	}

	/** Starts the servers once per process; when another process serves the ports already, uses that one. */
	public static synchronized void ensureStarted() throws Exception {
		if (started) {
			return;
		}
		started = true;
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.seed", "stubs/seed.json"))), StandardCharsets.UTF_8));
		for (java.util.Iterator<String> names = seed.keys(); names.hasNext();) {
			String name = names.next();
			TABLES.put(name, seed.getJSONArray(name));
		}
		Core.register();
		MemberRoutes.register();
		CarRoutes.register();
		SettingsRoutes.register();
		ChatRoutes.register();
		CarSearchRoutes.register();
		ReminderRoutes.register();
		OpportunityRoutes.register();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
			http.createContext("/", StubServer::serve);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", StubServer::serve);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
		} catch (java.net.BindException e) {
			System.err.println("stub server: ports in use, using the server that holds them");
		}
	}

	static SSLContext sslContext() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.jks"))) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private static void serve(HttpExchange exchange) {
		int code = 200;
		byte[] answer;
		String type = "application/json; charset=utf-8";
		try {
			Req req = new Req(exchange);
			Object result;
			synchronized (StubServer.class) {
				Route route = req.path.endsWith("/index.php") ? ROUTES.get(req.p("route")) : ROUTES.get(req.host + req.path);
				if (!(exchange instanceof HttpsExchange) && req.params.keySet().stream().anyMatch(name -> name.endsWith("token") || name.endsWith("password"))) {
					// the app sends its passwords and its access and upload tokens over https only
					code = 403;
					result = fail("credentials over plain http");
				} else if (route != null) {
					result = handle(route, req);
				} else if (!req.path.endsWith("/index.php") && FILES.containsKey(req.path)) {
					result = FILES.get(req.path);
				} else {
					System.err.println("stub server: nothing at " + exchange.getRequestURI());
					code = 404;
					result = fail("no such route");
				}
			}
			if (result instanceof byte[]) {
				answer = (byte[]) result;
				type = "application/octet-stream";
			} else {
				answer = result.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			answer = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(code, answer.length);
			exchange.getResponseBody().write(answer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		exchange.close();
	}

	private static Object handle(Route route, Req req) throws Exception {
		try {
			return route.handle(req);
		} catch (Fail e) {
			return fail(e.getMessage());
		}
	}

	// ---- helpers for the route files ----

	public static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", 1);
	}

	public static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("status", 0).put("error", message);
	}

	public static JSONArray table(String name) {
		return TABLES.computeIfAbsent(name, n -> new JSONArray());
	}

	/** The rows of a table, as a list. */
	public static List<JSONObject> rows(String name) throws JSONException {
		List<JSONObject> rows = new ArrayList<>();
		JSONArray table = table(name);
		for (int i = 0; i < table.length(); i++) {
			rows.add(table.getJSONObject(i));
		}
		return rows;
	}

	/** Stores a row under the next id of its table, kept in idKey as a string. */
	public static JSONObject insert(String name, String idKey, JSONObject row) throws JSONException {
		int last = LAST_IDS.getOrDefault(name, 0);
		for (JSONObject old : rows(name)) {
			last = Math.max(last, Integer.parseInt(old.optString(idKey, "0")));
		}
		LAST_IDS.put(name, last + 1);
		row.put(idKey, String.valueOf(last + 1));
		table(name).put(row);
		return row;
	}

	/** The first row whose key has this value, or null. */
	public static JSONObject find(String name, String key, String value) throws JSONException {
		for (JSONObject row : rows(name)) {
			if (row.optString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	/** Removes the rows whose key has this value; tells whether there was one. */
	public static boolean delete(String name, String key, String value) throws JSONException {
		JSONArray table = table(name);
		boolean found = false;
		for (int i = table.length() - 1; i >= 0; i--) {
			if (table.getJSONObject(i).optString(key).equals(value)) {
				table.remove(i);
				found = true;
			}
		}
		return found;
	}

	/** One page of rows under listKey, with "more" 1 while later pages hold rows. */
	public static JSONObject page(List<JSONObject> all, Req req, String listKey) throws JSONException {
		int from = Math.min((req.page() - 1) * req.limit(), all.size());
		int to = Math.min(from + req.limit(), all.size());
		return ok().put(listKey, new JSONArray(all.subList(from, to))).put("more", to < all.size() ? 1 : 0);
	}

	/** A copy of a row with only the named keys. */
	public static JSONObject pick(JSONObject row, String... keys) throws JSONException {
		JSONObject copy = new JSONObject();
		for (String key : keys) {
			copy.put(key, row.opt(key));
		}
		return copy;
	}

	/** Reads a whole stream. */
	public static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}
}
