// Stand-in for the app's back-end servers: the resource server (BaseConstant.URL_RESOURCE_SERVER =
// https://res.example/: resource/query, status/getstatus, the learning report, the courseware files)
// and the older media server (http://media.example/public streams, ml.learning.example study report).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Seed keys: "resources" (courseware items: cid, status, type, url = base path ending in "/",
 * extname, profile, formats, name; type 3 also pages and title of its PDF; type 5 base and href of
 * its index entry) and "media_courses" (older courses with streams: courseid, type 1 or 2).
 * Every learning report and study report posted is kept; getstatus answers from the last report.
 */
public final class PlayerApi {
	static final String REPORTS = "player.reports";
	static final String STUDY = "player.study";

	private PlayerApi() {
	}

	interface Call {
		void answer(StubServer s, HttpExchange ex) throws IOException, JSONException;
	}

	private static HttpHandler wrap(StubServer s, Call call) {
		return ex -> {
			try {
				call.answer(s, ex);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		};
	}

	static void register(StubServer s) {
		s.route("/resource/query", wrap(s, PlayerApi::query));
		s.route("/status/getstatus", wrap(s, PlayerApi::status));
		s.route("/online/report", wrap(s, PlayerApi::report));
		s.route("ml.learning.example", "/mobile/report.ashx", wrap(s, PlayerApi::study));
		try {
			JSONArray resources = s.seed().optJSONArray("resources");
			for (int i = 0; resources != null && i < resources.length(); i++)
				files(s, resources.getJSONObject(i));
			JSONArray media = s.seed().optJSONArray("media_courses");
			for (int i = 0; media != null && i < media.length(); i++) {
				String id = ("000000" + media.getJSONObject(i).getString("courseid"));
				id = id.substring(id.length() - 6);
				String dir = "/public/" + id.substring(0, 3) + "/" + id + "/1/sd/";
				s.route("media.example", dir + "video.mp4", ex -> StubServer.send(ex, "video/mp4", stream("video")));
				if (media.getJSONObject(i).optInt("type") == 2)
					s.route("media.example", dir + "screen.mp4", ex -> StubServer.send(ex, "video/mp4", stream("screen")));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("bad player seed", e);
		}
	}

	/** The learning reports received for this learner, oldest first (the decoded param of each, with cmd). */
	public static List<JSONObject> reports(StubServer s, String stuid) {
		return rows(s, REPORTS, stuid);
	}

	/** The study-time reports (older app) received for this learner: stuid, cid, duration. */
	public static List<JSONObject> studyRecords(StubServer s, String stuid) {
		return rows(s, STUDY, stuid);
	}

	private static List<JSONObject> rows(StubServer s, String table, String stuid) {
		List<JSONObject> list = new ArrayList<>();
		synchronized (s) {
			for (int i = 0; s.get(table, String.valueOf(i)) != null; i++)
				if (stuid.equals(s.get(table, String.valueOf(i)).optString("stuid")))
					list.add(StubServer.parse(s.get(table, String.valueOf(i)).toString()));
		}
		return list;
	}

	private static void append(StubServer s, String table, JSONObject row) {
		synchronized (s) {
			s.put(table, String.valueOf(s.rows(table).size()), row);
		}
	}

	private static Map<String, String> query(HttpExchange ex) {
		String q = ex.getRequestURI().getRawQuery();
		return StubServer.formFields(q == null ? new byte[0] : q.getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject resource(StubServer s, String cid) throws JSONException {
		JSONArray resources = s.seed().optJSONArray("resources");
		for (int i = 0; resources != null && i < resources.length(); i++)
			if (resources.getJSONObject(i).getString("cid").equals(cid))
				return resources.getJSONObject(i);
		return null;
	}

	private static void query(StubServer s, HttpExchange ex) throws IOException, JSONException {
		JSONObject r = resource(s, query(ex).get("cid"));
		if (r == null) {
			StubServer.sendJson(ex, 200, StubServer.envelope(1, "课件不存在", null));
			return;
		}
		JSONObject item = new JSONObject();
		for (String key : new String[] { "status", "url", "type", "extname", "profile", "formats", "name" })
			if (r.has(key))
				item.put(key, r.get(key));
		StubServer.sendJson(ex, 200, StubServer.envelope(0, "", item));
	}

	private static void status(StubServer s, HttpExchange ex) throws IOException, JSONException {
		Map<String, String> q = query(ex);
		JSONObject item = new JSONObject().put("position", 0).put("totaltime", 0).put("coveragecount", 0).put("coverage", "");
		for (JSONObject r : reports(s, q.getOrDefault("stuid", "")))
			if (r.optString("courseid").equals(q.get("courseid")))
				item.put("position", r.optInt("position")).put("totaltime", r.optInt("duration"))
						.put("coverage", r.optString("coverage")).put("coveragecount", r.optInt("coveragecount"));
		StubServer.sendJson(ex, 200, StubServer.envelope(0, "", item));
	}

	private static void report(StubServer s, HttpExchange ex) throws IOException, JSONException {
		Map<String, String> q = query(ex);
		String param = StubServer.formFields(StubServer.readBody(ex)).getOrDefault("param", "");
		JSONObject row;
		try {
			row = new JSONObject(param);
		} catch (JSONException e) {
			row = new JSONObject().put("cipher", param); // encrypted with a key this server does not have
		}
		row.put("cmd", Integer.parseInt(q.getOrDefault("cmd", "-1"))).put("stuid", q.getOrDefault("stuid", ""))
				.put("courseid", q.getOrDefault("courseid", ""));
		StubServer.log("learning report " + row);
		append(s, REPORTS, row);
		StubServer.sendJson(ex, 200, StubServer.envelope(0, "", null));
	}

	private static void study(StubServer s, HttpExchange ex) throws IOException, JSONException {
		Map<String, String> q = query(ex);
		if (!"addstudy".equals(q.get("cmd"))) {
			StubServer.sendJson(ex, 200, new JSONObject().put("errcode", 1).put("errmsg", "参数错误"));
			return;
		}
		append(s, STUDY, new JSONObject().put("stuid", q.getOrDefault("stuid", "")).put("cid", q.getOrDefault("cid", ""))
				.put("duration", Integer.parseInt(q.getOrDefault("duration", "0"))));
		StubServer.sendJson(ex, 200, new JSONObject().put("errcode", 0));
	}

	/** Routes the files of one courseware item under its base path. */
	private static void files(StubServer s, JSONObject r) throws JSONException {
		String base = URI.create(r.getString("url")).getPath();
		final String name = r.optString("name");
		switch (r.getInt("type")) {
		case 3:
			final byte[] pdf = pdf(r.optInt("pages", 1), r.optString("title"));
			s.route(base + "PDF/FILE.pdf", ex -> StubServer.send(ex, "application/pdf", pdf));
			break;
		case 4:
			s.route(base + "RA/RAWFILE." + r.optString("extname", "png"), ex -> StubServer.send(ex, "image/png", stream("image")));
			break;
		case 5:
			String dir = r.optString("base", ".");
			String href = r.getString("href");
			final byte[] index = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><INDEX><ENTRY type=\"link\" base=\"" + dir
					+ "\" href=\"" + href.replace('/', '\\') + "\"/></INDEX>").getBytes(StandardCharsets.UTF_8);
			s.route(base + "RA/index.xml", ex -> StubServer.send(ex, "text/xml", index));
			s.route(base + "RA/" + (dir.equals(".") ? "" : dir + "/") + href, ex -> StubServer.send(ex, "text/html; charset=utf-8",
					("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8)));
			break;
		default:
		}
	}

	/** A PDF of that many empty A4 pages with that title (ASCII). */
	static byte[] pdf(int pages, String title) {
		StringBuilder kids = new StringBuilder(), body = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			kids.append(i + 4).append(" 0 R ");
			body.append(i + 4).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
		}
		return ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [" + kids
				+ "] /Count " + pages + " >> endobj\n3 0 obj << /Title (" + title + ") /Producer (stub server) >> endobj\n" + body
				+ "trailer << /Root 1 0 R /Info 3 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Placeholder bytes for a media file (the player stand-ins do not decode them). */
	private static byte[] stream(String what) {
		return ("stub " + what + " data").getBytes(StandardCharsets.US_ASCII);
	}
}
