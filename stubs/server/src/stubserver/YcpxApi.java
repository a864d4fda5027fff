// Stand-in for the app's back-end servers: the training gateway (LoginEntity.xtinterface =
// https://appgw.learning.example/modapp/app.do?cmd=<command>) for classes, courses, clips,
// favourites, likes and comments, their counts (app/yh/courate/hqDzScCount), and lesson/getlesson
// (the learner's last clip of a course).
package stubserver;

import com.alvilix.common.rpc.ServiceRequestHelper;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gateway requests are form POSTs with one field {@code param} = the JSON encrypted with key set 2
 * and the header {@code token} = a current uaa_token; replies are {@code {"code","message","items"}}.
 * Seed keys: "ycpx_classes" (classid, classname, zymc, startdate, enddate, picurl, members),
 * "ycpx_courses" (lessonid, classid, lessonname, couprofile, coupicurl, vodserver, pjtype,
 * coulength, related lessonids, clips: couwareid = a "resources" cid, couwarename, type, ...),
 * "ycpx_favourites" and "ycpx_likes" ({stuid, lessonid}), "ycpx_comments" (lessonid, stuid, uname,
 * content, pltime) and "ycpx_last_lessons" ({stuid, lessonid, courseid}, until a learning report
 * names a clip of that lesson).
 */
public final class YcpxApi {
	static final String FAVOURITES = "ycpx.favourites";
	static final String LIKES = "ycpx.likes";
	static final String COMMENTS = "ycpx.comments";
	static final String LOADED = "ycpx.loaded";

	interface Call {
		JSONObject answer(StubServer s, String stuid, JSONObject req) throws JSONException;
	}

	private static final Map<String, Call> COMMANDS = new HashMap<>();

	private YcpxApi() {
	}

	static void register(StubServer s) {
		COMMANDS.put("wdbj_bjlb", YcpxApi::classes);
		COMMANDS.put("wdbj_bjkc", YcpxApi::classCourses);
		COMMANDS.put("cou_detail", YcpxApi::detail);
		COMMANDS.put("cou_kjlb", YcpxApi::clips);
		COMMANDS.put("cou_addsc", (sv, id, req) -> mark(sv, FAVOURITES, id, req, true));
		COMMANDS.put("cou_qxsc", (sv, id, req) -> mark(sv, FAVOURITES, id, req, false));
		COMMANDS.put("cou_adddz", YcpxApi::like);
		COMMANDS.put("cou_pl", YcpxApi::comments);
		COMMANDS.put("cou_addpl", YcpxApi::addComment);
		COMMANDS.put("relatedCourses", YcpxApi::related);
		s.route("/modapp/app.do", ex -> gateway(s, ex));
		s.route("/lesson/getlesson", ex -> lastLesson(s, ex));
		s.route("/app/yh/courate/hqDzScCount", ex -> counts(s, ex));
	}

	// ---- accessors for tests --------------------------------------------------------------

	public static boolean favourite(StubServer s, String stuid, String lessonid) {
		synchronized (s) {
			load(s);
			return s.get(FAVOURITES, stuid + "|" + lessonid) != null;
		}
	}

	public static boolean liked(StubServer s, String stuid, String lessonid) {
		synchronized (s) {
			load(s);
			return s.get(LIKES, stuid + "|" + lessonid) != null;
		}
	}

	/** The comments on a course, newest first. */
	public static List<JSONObject> comments(StubServer s, String lessonid) {
		synchronized (s) {
			load(s);
			List<JSONObject> list = new ArrayList<>();
			for (int i = s.rows(COMMENTS).size() - 1; i >= 0; i--)
				if (s.get(COMMENTS, String.valueOf(i)).optString("lessonid").equals(lessonid))
					list.add(StubServer.parse(s.get(COMMENTS, String.valueOf(i)).toString()));
			return list;
		}
	}

	// ---- transport ------------------------------------------------------------------------

	private static void gateway(StubServer s, HttpExchange ex) throws IOException {
		try {
			String cmd = query(ex).getOrDefault("cmd", "");
			String param = StubServer.formFields(StubServer.readBody(ex)).get("param");
			String token = ex.getRequestHeaders().getFirst("token");
			JSONObject reply;
			synchronized (s) {
				load(s);
				String stuid = stuidOf(s, token);
				JSONObject req = null;
				try {
					req = param == null || param.isEmpty() ? null : new JSONObject(ServiceRequestHelper.decryptParam(param, 2));
				} catch (Exception e) {
					// answered below as a parameter error
				}
				Call call = COMMANDS.get(cmd);
				if (call == null)
					reply = reply(404, "接口不存在", null);
				else if (stuid == null)
					reply = reply(401, "登录已失效，请重新登录", null);
				else if (req == null || !stuid.equals(req.optString("stuid")))
					reply = reply(1, "参数错误", null);
				else
					reply = call.answer(s, stuid, req);
				StubServer.log(cmd + " " + req + " -> code " + reply.optInt("code"));
			}
			StubServer.sendJson(ex, 200, reply);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static String stuidOf(StubServer s, String token) {
		for (JSONObject session : s.rows(AuthApi.SESSIONS))
			if (token != null && token.equals(session.optString("uaa_token")))
				return session.optString("stuid", null);
		return null;
	}

	static JSONObject reply(int code, String message, JSONArray items) throws JSONException {
		return new JSONObject().put("code", code).put("message", message).put("items", items == null ? new JSONArray() : items);
	}

	/** Copies the seed's favourites, likes and comments into the tables once after each reset. */
	private static void load(StubServer s) {
		if (s.get(LOADED, "") != null)
			return;
		s.put(LOADED, "", new JSONObject());
		JSONObject seed = s.seed();
		for (String[] t : new String[][] { { "ycpx_favourites", FAVOURITES }, { "ycpx_likes", LIKES } }) {
			JSONArray rows = seed.optJSONArray(t[0]);
			for (int i = 0; rows != null && i < rows.length(); i++)
				s.put(t[1], rows.optJSONObject(i).optString("stuid") + "|" + rows.optJSONObject(i).optString("lessonid"), rows.optJSONObject(i));
		}
		JSONArray rows = seed.optJSONArray("ycpx_comments");
		for (int i = 0; rows != null && i < rows.length(); i++)
			s.put(COMMENTS, String.valueOf(i), rows.optJSONObject(i));
	}

	private static List<JSONObject> seedRows(StubServer s, String key) {
		List<JSONObject> list = new ArrayList<>();
		JSONArray rows = s.seed().optJSONArray(key);
		for (int i = 0; rows != null && i < rows.length(); i++)
			list.add(rows.optJSONObject(i));
		return list;
	}

	private static JSONObject course(StubServer s, String lessonid) {
		for (JSONObject c : seedRows(s, "ycpx_courses"))
			if (c.optString("lessonid").equals(lessonid))
				return c;
		return null;
	}

	/** A course as the app reads it, with this learner's favourite and like flags. */
	private static JSONObject courseItem(StubServer s, String stuid, JSONObject c) throws JSONException {
		JSONObject item = StubServer.parse(c.toString());
		item.remove("clips");
		item.remove("related");
		item.put("sfsc", s.get(FAVOURITES, stuid + "|" + c.optString("lessonid")) != null ? 1 : 0);
		item.put("sfdz", s.get(LIKES, stuid + "|" + c.optString("lessonid")) != null ? 1 : 0);
		return item;
	}

	// ---- commands -------------------------------------------------------------------------

	/** {stuid, classid?} → the learner's classes (or that one). */
	static JSONObject classes(StubServer s, String stuid, JSONObject req) throws JSONException {
		JSONArray items = new JSONArray();
		String classid = req.optString("classid", "");
		for (JSONObject c : seedRows(s, "ycpx_classes")) {
			if (!c.optJSONArray("members").toString().contains("\"" + stuid + "\""))
				continue;
			if (classid.isEmpty() || classid.equals(c.optString("classid"))) {
				JSONObject item = StubServer.parse(c.toString());
				item.remove("members");
				items.put(item);
			}
		}
		return reply(0, "", items);
	}

	/** {stuid, classid} → the class's courses. */
	static JSONObject classCourses(StubServer s, String stuid, JSONObject req) throws JSONException {
		JSONArray items = new JSONArray();
		for (JSONObject c : seedRows(s, "ycpx_courses"))
			if (c.optString("classid").equals(req.optString("classid")))
				items.put(courseItem(s, stuid, c));
		return reply(0, "", items);
	}

	/** {stuid, classid, couid} → [the course]. */
	static JSONObject detail(StubServer s, String stuid, JSONObject req) throws JSONException {
		JSONObject c = course(s, req.optString("couid"));
		return c == null ? reply(2, "课程不存在", null) : reply(0, "", new JSONArray().put(courseItem(s, stuid, c)));
	}

	/** {stuid, classid, couid} → the course's clips. */
	static JSONObject clips(StubServer s, String stuid, JSONObject req) throws JSONException {
		JSONObject c = course(s, req.optString("couid"));
		return c == null ? reply(2, "课程不存在", null) : reply(0, "", c.optJSONArray("clips"));
	}

	static JSONObject mark(StubServer s, String table, String stuid, JSONObject req, boolean on) throws JSONException {
		String lessonid = req.optString("couid");
		if (course(s, lessonid) == null)
			return reply(2, "课程不存在", null);
		if (on)
			s.put(table, stuid + "|" + lessonid, new JSONObject().put("stuid", stuid).put("lessonid", lessonid));
		else
			s.remove(table, stuid + "|" + lessonid);
		return reply(0, "", null);
	}

	static JSONObject like(StubServer s, String stuid, JSONObject req) throws JSONException {
		if (s.get(LIKES, stuid + "|" + req.optString("couid")) != null)
			return reply(3, "您已经点赞这个课程！", null);
		return mark(s, LIKES, stuid, req, true);
	}

	/** {stuid, classid, couid, currpage (from 0), pagenum} → one page of comments, newest first. */
	static JSONObject comments(StubServer s, String stuid, JSONObject req) throws JSONException {
		List<JSONObject> all = comments(s, req.optString("couid"));
		int size = Math.max(1, req.optInt("pagenum", 10)), from = req.optInt("currpage", 0) * size;
		JSONArray items = new JSONArray();
		for (int i = Math.max(0, from); i < all.size() && i < from + size; i++)
			items.put(all.get(i));
		return reply(0, "", items);
	}

	/** {stuid, couid, content, plfz} → keeps the comment. */
	static JSONObject addComment(StubServer s, String stuid, JSONObject req) throws JSONException {
		String content = req.optString("content", "").trim();
		if (content.isEmpty())
			return reply(4, "评论内容不能为空", null);
		if (course(s, req.optString("couid")) == null)
			return reply(2, "课程不存在", null);
		JSONObject person = s.get(AuthApi.PEOPLE, stuid);
		int n = s.rows(COMMENTS).size();
		s.put(COMMENTS, String.valueOf(n), new JSONObject().put("plid", "P" + (n + 1)).put("lessonid", req.optString("couid"))
				.put("stuid", stuid).put("uname", person == null ? stuid : person.optString("uname"))
				.put("content", content).put("pltime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
		return reply(0, "评论成功", null);
	}

	/** {stuid, couid, currpage (from 1), pagenum} → the courses related to this one. */
	static JSONObject related(StubServer s, String stuid, JSONObject req) throws JSONException {
		JSONObject c = course(s, req.optString("couid"));
		JSONArray ids = c == null ? new JSONArray() : c.optJSONArray("related");
		int size = Math.max(1, req.optInt("pagenum", 10)), from = (Math.max(1, req.optInt("currpage", 1)) - 1) * size;
		JSONArray items = new JSONArray();
		for (int i = from; ids != null && i < ids.length() && i < from + size; i++)
			if (course(s, ids.optString(i)) != null)
				items.put(courseItem(s, stuid, course(s, ids.optString(i))));
		return reply(0, "", items);
	}

	/** GET ?stuid&lessonid → {item: {courseid, lessonid}}: the clip of that lesson last reported. */
	private static void lastLesson(StubServer s, HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = query(ex);
			String stuid = q.getOrDefault("stuid", ""), lessonid = q.getOrDefault("lessonid", "");
			String courseid = null;
			for (JSONObject last : seedRows(s, "ycpx_last_lessons"))
				if (last.optString("stuid").equals(stuid) && last.optString("lessonid").equals(lessonid))
					courseid = last.optString("courseid");
			for (JSONObject r : PlayerApi.reports(s, stuid))
				if (r.optJSONObject("external") != null && lessonid.equals(r.optJSONObject("external").optString("lessonid")))
					courseid = r.optString("courseid");
			StubServer.sendJson(ex, 200, courseid == null ? StubServer.envelope(1, "没有学习记录", null)
					: StubServer.envelope(0, "", new JSONObject().put("courseid", courseid).put("lessonid", lessonid)));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** GET ?couid with the token header → {code, data: {dzs, scs}}: the course's likes and favourites. */
	private static void counts(StubServer s, HttpExchange ex) throws IOException {
		try {
			String lessonid = query(ex).getOrDefault("couid", "");
			JSONObject reply;
			synchronized (s) {
				load(s);
				int[] n = new int[2];
				String[] tables = { LIKES, FAVOURITES };
				for (int t = 0; t < 2; t++)
					for (JSONObject row : s.rows(tables[t]))
						n[t] += lessonid.equals(row.optString("lessonid")) ? 1 : 0;
				reply = stuidOf(s, ex.getRequestHeaders().getFirst("token")) == null ? reply(401, "登录已失效，请重新登录", null)
						: reply(0, "", null).put("data", new JSONObject().put("dzs", n[0]).put("scs", n[1]));
			}
			StubServer.sendJson(ex, 200, reply);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** The query fields of a request. */
	private static Map<String, String> query(HttpExchange ex) {
		String q = ex.getRequestURI().getRawQuery();
		return StubServer.formFields(q == null ? new byte[0] : q.getBytes(StandardCharsets.UTF_8));
	}
}
