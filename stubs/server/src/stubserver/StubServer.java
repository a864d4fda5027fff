// Stand-in for the app's back-end servers: one small local server (JDK com.sun.net.httpserver) for tests and the start command.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on 127.0.0.1 ports 80 and 81 (HTTP) and 443 (HTTPS); the hosts file maps every host
 * name the code calls to 127.0.0.1, so requests are routed by path (and by Host where two hosts
 * share a path). State comes from the seed file {@code stub-seed.json} on the class path and
 * everything the app posts is kept in memory.
 * <p>
 * System properties: {@code stub.keystore} (PKCS12, password {@code changeit}, alias
 * {@code server}; default {@code target/stub-server.p12}) and {@code stub.port.offset} (added to
 * every port, default 0; only for manual tries on high ports).
 */
public class StubServer {
	static final String SEED = "/stub-seed.json";
	static final String KEYSTORE_PASSWORD = "changeit";

	private static StubServer instance;

	private final List<HttpServer> servers = new ArrayList<>();
	private final Map<String, HttpHandler> routes = new HashMap<>();
	private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();
	private JSONObject seed = new JSONObject();
	final SecureRandom random = new SecureRandom();

	/** Starts the server once per JVM and returns the running instance. */
	public static synchronized StubServer start() {
		if (instance == null) {
			StubServer server = new StubServer();
			server.listen();
			instance = server;
		}
		return instance;
	}

	private StubServer() {
		loadSeed();
		AuthApi.register(this);
		UpdateApi.register(this);
		PlayerApi.register(this);
		LegacyApi.register(this);
		QaApi.register(this);
		YcpxApi.register(this);
		ClassApi.register(this);
		LivePhotoScanApi.register(this);
		// the main screen's tab icons (template_default.json): placeholders in the data folder's tabs/
		for (String tab : new String[] { "tab_home", "tab_train", "tab_msg", "tab_mine" })
			for (String name : new String[] { tab + ".png", tab + "_on.png" })
				route("web.example", "/web/app/img/" + name, ex -> {
					try (InputStream in = StubServer.class.getResourceAsStream("/tabs/" + name)) {
						send(ex, "image/png", in.readAllBytes());
					}
				});
	}

	// ---- state: seed and in-memory tables -------------------------------------------------

	/** Clears everything the app posted and reloads the seed. */
	public synchronized void reset() {
		tables.clear();
		loadSeed();
	}

	private synchronized void loadSeed() {
		try (InputStream in = StubServer.class.getResourceAsStream(SEED)) {
			if (in == null)
				throw new IllegalStateException("stub seed " + SEED + " not on the class path");
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			AuthApi.loadSeed(this, seed);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot read stub seed " + SEED, e);
		}
	}

	synchronized JSONObject seed() {
		return seed;
	}

	/** Row of an in-memory table (the stored object itself), or null. */
	synchronized JSONObject get(String table, String key) {
		Map<String, JSONObject> rows = tables.get(table);
		return rows == null || key == null ? null : rows.get(key);
	}

	/** The rows of an in-memory table (the stored objects themselves). */
	synchronized List<JSONObject> rows(String table) {
		Map<String, JSONObject> rows = tables.get(table);
		return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
	}

	synchronized void put(String table, String key, JSONObject row) {
		tables.computeIfAbsent(table, t -> new HashMap<>()).put(key, row);
	}

	synchronized JSONObject remove(String table, String key) {
		Map<String, JSONObject> rows = tables.get(table);
		return rows == null || key == null ? null : rows.remove(key);
	}

	private synchronized JSONObject copy(String table, String key) {
		JSONObject row = get(table, key);
		return row == null ? null : parse(row.toString());
	}

	/** org.json's parse with its checked exception made unchecked. */
	static JSONObject parse(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			throw new IllegalArgumentException("not a JSON object: " + e.getMessage(), e);
		}
	}

	// ---- accessors for tests (copies of the stored state) ---------------------------------

	/** The device binding of this imei ({imei, stuid, uname, idnum, phone, ...}), or null. */
	public JSONObject binding(String imei) {
		return copy(AuthApi.BINDINGS, imei);
	}

	/** The last SMS code issued for this phone, or null. */
	public synchronized String lastSmsCode(String phone) {
		JSONObject row = get(AuthApi.SMS, phone);
		return row == null ? null : row.optString("code", null);
	}

	/** The seed person with this stuid, or null. */
	public JSONObject person(String stuid) {
		return copy(AuthApi.PEOPLE, stuid);
	}

	/** The current tokens of this stuid ({app_token, app_token_expire, uaa_token, uaa_token_expire, imei}), or null. */
	public JSONObject session(String stuid) {
		return copy(AuthApi.SESSIONS, stuid);
	}

	/** The push registration of this stuid (the fields of push/bind), or null. */
	public JSONObject pushBinding(String stuid) {
		return copy(AuthApi.PUSH, stuid);
	}

	/** Publishes a new release in the update file ({versioncode, versionname, url, description}). */
	public void publishUpdate(JSONObject release) {
		put(UpdateApi.TABLE, UpdateApi.PATH, parse(release.toString()));
	}

	/** Whether the last request to this host and path ("learning.example/interfaces/op_user.ashx") came over TLS. */
	public synchronized boolean overTls(String hostPath) {
		JSONObject row = get("schemes", hostPath);
		return row != null && row.optBoolean("tls");
	}

	// ---- routing --------------------------------------------------------------------------

	/** Serves this path on every host. */
	void route(String path, HttpHandler handler) {
		routes.put(path, handler);
	}

	/** Serves this path on one host only (where two hosts share a path); wins over a path-only route. */
	void route(String host, String path, HttpHandler handler) {
		routes.put(host.toLowerCase() + path, handler);
	}

	private void dispatch(HttpExchange ex) throws IOException {
		try {
			String host = host(ex);
			String path = ex.getRequestURI().getPath();
			log(ex.getRequestMethod() + " " + host + " " + path);
			put("schemes", host + path, new JSONObject().put("tls", ex instanceof HttpsExchange));
			HttpHandler handler = routes.get(host + path);
			if (handler == null)
				handler = routes.get(path);
			if (handler == null) {
				log("no such endpoint: " + host + path);
				sendJson(ex, 404, envelope(404, "接口不存在", null));
				return;
			}
			handler.handle(ex);
		} catch (Exception e) {
			log("handler failed: " + e);
			e.printStackTrace(System.out);
			try {
				sendJson(ex, 500, envelope(500, "服务器内部错误", null));
			} catch (Exception ignored) {
				// the reply had already started
			}
		} finally {
			ex.close();
		}
	}

	static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null)
			return "";
		host = host.trim().toLowerCase();
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(']') < colon)
			host = host.substring(0, colon);
		return host;
	}

	// ---- helpers for handlers -------------------------------------------------------------

	static byte[] readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/** Fields of an application/x-www-form-urlencoded body. */
	static Map<String, String> formFields(byte[] body) {
		Map<String, String> fields = new HashMap<>();
		String text = new String(body, StandardCharsets.UTF_8);
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return fields;
	}

	/** {"code":code,"message":message,"item":item} (item {} when null). */
	static JSONObject envelope(int code, String message, JSONObject item) throws JSONException {
		JSONObject reply = new JSONObject();
		reply.put("code", code);
		reply.put("message", message);
		reply.put("item", item == null ? new JSONObject() : item);
		return reply;
	}

	static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A 200 reply of these bytes and content type. */
	static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static void log(String text) {
		System.out.println("[stub] " + text);
	}

	// ---- listening ------------------------------------------------------------------------

	private void listen() {
		int offset = Integer.getInteger("stub.port.offset", 0);
		ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		try {
			servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 80 + offset), 0));
			servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", 81 + offset), 0));
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443 + offset), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			servers.add(https);
		} catch (Exception e) {
			for (HttpServer s : servers)
				s.stop(0);
			pool.shutdownNow();
			throw new IllegalStateException("stub server cannot listen: " + e, e);
		}
		for (HttpServer s : servers) {
			s.createContext("/", this::dispatch);
			s.setExecutor(pool);
		}
		// Each server's dispatcher thread takes the daemon flag of the thread that starts it:
		// starting them from a daemon thread lets the JVM end when the tests or the app end.
		Thread starter = new Thread(() -> servers.forEach(HttpServer::start), "stub-server-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		log("listening on 127.0.0.1:" + (80 + offset) + ", :" + (81 + offset) + " (http) and :" + (443 + offset) + " (https)");
	}

	private static SSLContext sslContext() throws Exception {
		String path = System.getProperty("stub.keystore", "target/stub-server.p12");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			store.load(in, KEYSTORE_PASSWORD.toCharArray());
		} catch (IOException e) {
			throw new IOException("key store " + path + " (" + e.getMessage() + ")", e);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** Starts the server and waits, for manual tries. */
	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}
}
