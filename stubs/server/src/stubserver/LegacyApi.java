// Stand-in for the older learning servers of the tab app (the http://*.example hosts written in
// com.alvilix.activity.LoginActivity, learning and information): login, activities and tags,
// courses, comments, likes, news, the pictures and articles they link to, and the web courses' pages.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Seed: the top-level key {@code legacy} ({@code uids} by stuid, {@code activities} with their tag
 * tree, {@code courses}, {@code comments} by course id, {@code information}); logins are the seed
 * people with their passwords. Replies are the bare JSON the old clients parse ({@code errcode}).
 * Comments and likes the app posts are kept in memory.
 */
public final class LegacyApi {
	static final String SESSIONS = "legacy.sessions";
	static final String COMMENTS = "legacy.comments";
	static final String LIKES = "legacy.likes";
	static final String HITS = "legacy.hits";

	private LegacyApi() {
	}

	interface Get {
		Object answer(StubServer s, Map<String, String> q) throws JSONException;
	}

	static void register(StubServer s) {
		get(s, "learning.example", "/interfaces/op_user.ashx", LegacyApi::login);
		get(s, "learning.example", "/mobile/searchdata.ashx", LegacyApi::search);
		get(s, "learning-host.example", "/mobile/fetchdata.ashx", LegacyApi::fetchComments);
		get(s, "portal.example", "/mobile/fetchdata.ashx", LegacyApi::portal);
		get(s, "ml.example", "/mobile/themedata.ashx", LegacyApi::information);
		s.route("/picture.axd", ex -> picture(s, ex));
		JSONObject legacy = s.seed().optJSONObject("legacy");
		s.route("/uploaded/activity/default.png", ex -> picture(s, ex));
		for (String path : seedPaths(legacy, "aimage", "imgurl"))
			s.route(path, ex -> picture(s, ex));
		for (String path : seedPaths(legacy, "articleurl"))
			s.route(path, ex -> article(s, ex));
		JSONArray courses = legacy == null ? null : legacy.optJSONArray("courses");
		for (int i = 0; courses != null && i < courses.length(); i++) {
			JSONObject course = courses.optJSONObject(i);
			if (course.optString("type").matches("WEB|ONLINE|SCORM"))
				s.route("media.example", URI.create(course.optString("path")).getPath(), ex -> coursePage(ex, course));
		}
	}

	private static void get(StubServer s, String host, String path, Get call) {
		s.route(host, path, ex -> {
			try {
				Map<String, String> q = query(ex);
				Object reply;
				synchronized (s) {
					reply = call.answer(s, q);
				}
				StubServer.send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
	}

	// ---- endpoints ------------------------------------------------------------------------

	/** cmd=1, usr = stuid, pwd (plain) → {errcode:0, item:[{uid, stuid, idnum, uname}], key} or {errcode, errmsg}. */
	static Object login(StubServer s, Map<String, String> q) throws JSONException {
		JSONObject person = s.get(AuthApi.PEOPLE, q.getOrDefault("usr", ""));
		if (person == null || !md5(q.getOrDefault("pwd", "")).equalsIgnoreCase(person.optString("passwd_md5")))
			return new JSONObject().put("errcode", 1).put("errmsg", "用户名或密码错误");
		if (person.optBoolean("disabled", false))
			return new JSONObject().put("errcode", 2).put("errmsg", "账号已停用");
		int uid = legacy(s).getJSONObject("uids").getInt(person.getString("stuid"));
		String key = s.randomHex(8);
		s.put(SESSIONS, String.valueOf(uid), new JSONObject().put("key", key).put("device", q.getOrDefault("device", "")));
		JSONObject item = new JSONObject().put("uid", uid).put("stuid", person.getString("stuid"))
				.put("idnum", person.optString("idnum")).put("uname", person.optString("uname"));
		return new JSONObject().put("errcode", 0).put("item", new JSONArray().put(item)).put("key", key);
	}

	/** cmd=7: the activities with their tag tree; cmd=5: courses under tag tid, page bindex of size eindex. */
	static Object search(StubServer s, Map<String, String> q) throws JSONException {
		boolean known = false;
		JSONObject uids = legacy(s).getJSONObject("uids");
		for (Iterator<String> it = uids.keys(); it.hasNext();)
			known |= String.valueOf(uids.getInt(it.next())).equals(q.get("sid"));
		if (!known)
			return new JSONObject().put("errcode", -1);
		JSONArray activities = legacy(s).getJSONArray("activities");
		if ("7".equals(q.get("cmd")))
			return new JSONObject().put("errcode", 0).put("items", activities);
		int tid = Integer.parseInt(q.getOrDefault("tid", "0"));
		int page = Math.max(1, Integer.parseInt(q.getOrDefault("bindex", "1")));
		int size = Math.max(1, Integer.parseInt(q.getOrDefault("eindex", "10")));
		JSONArray items = new JSONArray();
		int index = 0;
		JSONArray courses = legacy(s).getJSONArray("courses");
		for (int i = 0; i < courses.length(); i++) {
			JSONObject course = courses.getJSONObject(i);
			JSONObject activity = activityOf(activities, course.getInt("tagid"));
			if (activity == null || !under(activity, tid, course.getInt("tagid")))
				continue;
			if (index++ / size != page - 1)
				continue;
			JSONObject row = new JSONObject(course.toString());
			row.put("aname", activity.getString("aname"));
			row.put("cmtcount", comments(s, course.getString("courseid")).size());
			row.put("lovecount", course.optInt("lovecount") + likes(s, course.getString("courseid")));
			items.put(row);
		}
		return new JSONObject().put("errcode", 0).put("items", items);
	}

	/** cmd=fetchcomment, cid, before (a tid, -1: none) → {errcode:0, items:[newest first, older than before, at most ps]}. */
	static Object fetchComments(StubServer s, Map<String, String> q) throws JSONException {
		if (!"fetchcomment".equals(q.get("cmd")))
			return new JSONObject().put("errcode", -1);
		List<JSONObject> list = comments(s, q.getOrDefault("cid", ""));
		JSONArray items = new JSONArray();
		int ps = Integer.parseInt(q.getOrDefault("ps", "20"));
		int before = Integer.parseInt(q.getOrDefault("before", "-1"));
		for (int i = list.size() - 1; i >= 0 && items.length() < ps; i--)
			if (before < 0 || list.get(i).getInt("tid") < before)
				items.put(list.get(i));
		return new JSONObject().put("errcode", 0).put("items", items);
	}

	/** cmd=addcomment (cmt, cid, uid, unm) or cmd=addlove (cid, uid) → {errcode:"0"}. */
	static Object portal(StubServer s, Map<String, String> q) throws JSONException {
		String cid = q.getOrDefault("cid", "");
		String uid = q.getOrDefault("uid", "-1");
		if (courseById(s, cid) == null || uid.startsWith("-"))
			return new JSONObject().put("errcode", "-1");
		if ("addlove".equals(q.get("cmd"))) {
			s.put(LIKES, cid + "/" + uid, new JSONObject().put("cid", cid).put("uid", uid));
			return new JSONObject().put("errcode", "0");
		}
		String text = q.getOrDefault("cmt", "").trim();
		if (!"addcomment".equals(q.get("cmd")) || text.isEmpty())
			return new JSONObject().put("errcode", "1");
		String id = String.valueOf(s.rows(COMMENTS).size() + 1 + seedComments(s, cid).length());
		s.put(COMMENTS, cid + "/" + id, new JSONObject().put("tid", id).put("subject", "").put("post", text)
				.put("uid", uid).put("cname", q.getOrDefault("unm", "")).put("cid", cid)
				.put("ctime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
				.put("tviews", 0).put("treplies", 0).put("ipaddr", "127.0.0.1").put("emotid", 0)
				.put("n", s.rows(COMMENTS).size()));
		return new JSONObject().put("errcode", "0");
	}

	/** cmd=getlist, ps, atime (0: newest; else seconds from 2001-01-01 local: older groups) → bare array. */
	static Object information(StubServer s, Map<String, String> q) throws JSONException {
		JSONArray all = legacy(s).getJSONArray("information");
		long atime = Long.parseLong(q.getOrDefault("atime", "0"));
		int ps = Integer.parseInt(q.getOrDefault("ps", "10"));
		Calendar base = Calendar.getInstance();
		base.clear();
		base.set(2001, 0, 1);
		JSONArray page = new JSONArray();
		try {
			for (int i = 0; i < all.length() && page.length() < ps; i++) {
				JSONObject group = all.getJSONObject(i);
				long t = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(group.getString("ctime")).getTime();
				if (atime == 0 || (t - base.getTimeInMillis()) / 1000 < atime)
					page.put(group);
			}
		} catch (java.text.ParseException e) {
			throw new JSONException("bad seed ctime: " + e.getMessage());
		}
		return page;
	}

	static void picture(StubServer s, HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().toString();
		synchronized (s) {
			JSONObject hit = s.get(HITS, path);
			try {
				s.put(HITS, path, new JSONObject().put("n", hit == null ? 1 : hit.getInt("n") + 1));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		StubServer.send(ex, "image/png", png(path));
	}

	static void article(StubServer s, HttpExchange ex) throws IOException {
		String text = "";
		try {
			JSONArray all = legacy(s).getJSONArray("information");
			for (int i = 0; i < all.length(); i++) {
				JSONArray items = all.getJSONObject(i).getJSONArray("items");
				for (int j = 0; j < items.length(); j++)
					if (ex.getRequestURI().getPath().equals(items.getJSONObject(j).getString("articleurl")))
						text = "<h1>" + items.getJSONObject(j).getString("title") + "</h1><p>" + items.getJSONObject(j).getString("description") + "</p>";
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		sendHtml(ex, text);
	}

	/** The page at a WEB, ONLINE or SCORM course's path; a SCORM one reports to the screen's API object. */
	static void coursePage(HttpExchange ex, JSONObject course) throws IOException {
		String script = !"SCORM".equals(course.optString("type")) ? "" : "<script>API.LMSInitialize('');"
				+ "API.LMSSetValue('cmi.core.lesson_status','completed');API.LMSCommit('');"
				+ "window.onunload=function(){API.LMSFinish('');};</script>";
		sendHtml(ex, "<h1>" + course.optString("name") + "</h1><p>" + course.optString("description") + "</p>" + script);
	}

	private static void sendHtml(HttpExchange ex, String text) throws IOException {
		StubServer.send(ex, "text/html; charset=utf-8", ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/** A 16x16 PNG of one colour, taken from the path. */
	static byte[] png(String path) throws IOException {
		int rgb = path.hashCode() & 0xFFFFFF;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < 16; y++) {
			raw.write(0);
			for (int x = 0; x < 16; x++) {
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(packed)) {
			raw.writeTo(z);
		}
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// ---- state and helpers ----------------------------------------------------------------

	/** Comments of a course, oldest first: the seed's, then those posted. */
	static List<JSONObject> comments(StubServer s, String cid) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray seed = seedComments(s, cid);
		for (int i = 0; i < seed.length(); i++)
			list.add(seed.getJSONObject(i));
		List<JSONObject> posted = new ArrayList<>();
		for (JSONObject row : s.rows(COMMENTS))
			if (cid.equals(row.optString("cid")))
				posted.add(row);
		posted.sort((a, b) -> a.optInt("n") - b.optInt("n"));
		list.addAll(posted);
		return list;
	}

	static int likes(StubServer s, String cid) {
		int n = 0;
		for (JSONObject row : s.rows(LIKES))
			if (cid.equals(row.optString("cid")))
				n++;
		return n;
	}

	// ---- accessors for tests ----------------------------------------------------------------

	/** The texts of the comments posted to this course, oldest first. */
	public static List<String> postedComments(StubServer s, String cid) throws JSONException {
		List<String> texts = new ArrayList<>();
		synchronized (s) {
			for (JSONObject row : comments(s, cid))
				if (row.has("cid"))
					texts.add(row.getString("post"));
		}
		return texts;
	}

	/** How many users liked this course in this run. */
	public static synchronized int likeCount(StubServer s, String cid) {
		synchronized (s) {
			return likes(s, cid);
		}
	}

	/** How often this picture (path and query) was fetched. */
	public static int pictureRequests(StubServer s, String pathAndQuery) {
		synchronized (s) {
			JSONObject hit = s.get(HITS, pathAndQuery);
			return hit == null ? 0 : hit.optInt("n");
		}
	}

	private static JSONObject legacy(StubServer s) {
		return s.seed().optJSONObject("legacy");
	}

	private static JSONArray seedComments(StubServer s, String cid) {
		JSONArray list = legacy(s).optJSONObject("comments").optJSONArray(cid);
		return list == null ? new JSONArray() : list;
	}

	private static JSONObject courseById(StubServer s, String cid) throws JSONException {
		JSONArray courses = legacy(s).getJSONArray("courses");
		for (int i = 0; i < courses.length(); i++)
			if (courses.getJSONObject(i).getString("courseid").equals(cid))
				return courses.getJSONObject(i);
		return null;
	}

	/** The activity whose tag tree holds this tag. */
	private static JSONObject activityOf(JSONArray activities, int tag) throws JSONException {
		for (int i = 0; i < activities.length(); i++)
			if (under(activities.getJSONObject(i), activities.getJSONObject(i).getInt("tid"), tag))
				return activities.getJSONObject(i);
		return null;
	}

	/** Whether tag lies in the subtree of tid within this node (an activity or a tag). */
	private static boolean under(JSONObject node, int tid, int tag) throws JSONException {
		Set<Integer> subtree = new HashSet<>();
		collect(node, tid, false, subtree);
		return subtree.contains(tag);
	}

	private static void collect(JSONObject node, int tid, boolean inside, Set<Integer> out) throws JSONException {
		inside = inside || node.getInt("tid") == tid;
		if (inside)
			out.add(node.getInt("tid"));
		JSONArray children = node.optJSONArray("tagitems");
		for (int i = 0; children != null && i < children.length(); i++)
			collect(children.getJSONObject(i), tid, inside, out);
	}

	/** Paths (without query) of the seed's values under these keys, at any depth. */
	private static Set<String> seedPaths(Object node, String... keys) {
		Set<String> paths = new HashSet<>();
		if (node instanceof JSONObject) {
			JSONObject o = (JSONObject) node;
			for (Iterator<String> it = o.keys(); it.hasNext();) {
				String key = it.next();
				Object value = o.opt(key);
				for (String k : keys)
					if (k.equals(key) && value instanceof String && ((String) value).startsWith("/"))
						paths.add(((String) value).split("\\?")[0]);
				paths.addAll(seedPaths(value, keys));
			}
		} else if (node instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) node).length(); i++)
				paths.addAll(seedPaths(((JSONArray) node).opt(i), keys));
		}
		return paths;
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
		}
		return q;
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
