// Stand-in for the older tab app's Q&A server (qa-server.example / qa.example qacenter/fetch.ashx:
// questions, answers, asking and answering) and its favourites call (learning.example fetchlovely).
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Seed: the top-level keys {@code qa} ({@code questions}, {@code answers} by qid) and
 * {@code lovely} (course ids by stuid). Texts are kept plain and sent encoded the way
 * ComConvert.TextEncodeContext does (the app decodes them); posted XML texts arrive encoded and
 * are decoded. Questions and answers the app posts are kept in memory; a user's favourites are
 * the seed's and the courses that user liked (LegacyApi addlove).
 */
public final class QaApi {
	static final String QUESTIONS = "qa.questions";
	static final String ANSWERS = "qa.answers";

	private QaApi() {
	}

	static void register(StubServer s) {
		s.route("/qacenter/fetch.ashx", ex -> {
			Map<String, String> q = LegacyApi.query(ex);
			byte[] body = StubServer.readBody(ex);
			JSONObject reply;
			try {
				synchronized (s) {
					reply = fetch(s, q, body);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
			StubServer.sendJson(ex, 200, reply);
		});
		s.route("learning.example", "/mobile/fetchdata.ashx", ex -> {
			try {
				JSONObject reply = new JSONObject().put("errcode", "1").put("errmsg", "参数错误");
				Map<String, String> q = LegacyApi.query(ex);
				if ("fetchlovely".equals(q.get("cmd")))
					synchronized (s) {
						reply = lovely(s, q.getOrDefault("stuid", ""));
					}
				StubServer.sendJson(ex, 200, reply);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
	}

	/** cmd=getquestions | addques | getanswers | addans; replies {errorcode:"0"|"1"|"-1"|"2", items}. */
	static JSONObject fetch(StubServer s, Map<String, String> q, byte[] body) throws JSONException {
		JSONObject person = s.get(AuthApi.PEOPLE, q.getOrDefault("stuid", ""));
		String cmd = q.getOrDefault("cmd", "");
		if (person == null)
			return code("-1");
		Document xml = null;
		if (cmd.startsWith("add")) {
			try {
				xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
			} catch (Exception e) {
				return code("2");
			}
		}
		if ("getquestions".equals(cmd))
			return questions(s, q);
		if ("addques".equals(cmd))
			return ask(s, person, xml);
		if ("getanswers".equals(cmd))
			return answers(s, intOf(q.get("qid")), intOf(q.getOrDefault("ps", "20")));
		if ("addans".equals(cmd))
			return answer(s, person, xml);
		return code("-1");
	}

	/** Questions of roomid ordered by order_type (accesscount or qid, descending), below qid bqid when bqid > 0, ps of them. */
	static JSONObject questions(StubServer s, Map<String, String> q) throws JSONException {
		int room = intOf(q.getOrDefault("roomid", "-1"));
		int below = intOf(q.getOrDefault("bqid", "0"));
		boolean hot = "accesscount".equals(q.get("order_type"));
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject row : all(s))
			if (row.optInt("roomid", -1) == room && (below <= 0 || row.getInt("qid") < below))
				list.add(row);
		list.sort((a, b) -> hot && a.optInt("accesscount") != b.optInt("accesscount")
				? b.optInt("accesscount") - a.optInt("accesscount") : b.optInt("qid") - a.optInt("qid"));
		JSONArray items = new JSONArray();
		for (int i = 0; i < list.size() && i < intOf(q.getOrDefault("ps", "20")); i++) {
			JSONObject row = list.get(i);
			JSONObject asker = s.get(AuthApi.PEOPLE, row.getString("stuid"));
			items.put(new JSONObject().put("qid", String.valueOf(row.getInt("qid")))
					.put("qtitle", encode(row.getString("qtitle"))).put("qinfo", encode(row.getString("qinfo")))
					.put("ouid", String.valueOf(uid(s, row.getString("stuid")))).put("uname", asker == null ? "" : asker.optString("uname"))
					.put("ctime", row.getString("ctime")).put("etime", row.getString("ctime")).put("thankcount", "0")
					.put("acount", String.valueOf(answerRows(s, row.getInt("qid")).size())).put("patcount", "0")
					.put("accesscount", String.valueOf(row.optInt("accesscount"))).put("isclosed", "0").put("rimghead", ""));
		}
		return code(items.length() == 0 ? "1" : "0").put("items", items);
	}

	/** XML inputdata {Title, qinfo, stuid, roomid, ctime}: "1" when a question with this title exists. */
	static JSONObject ask(StubServer s, JSONObject person, Document xml) throws JSONException {
		String title = decode(text(xml, "Title")).trim();
		String info = decode(text(xml, "qinfo")).trim();
		if (title.isEmpty() || info.isEmpty())
			return code("-1");
		int max = 0;
		for (JSONObject row : all(s)) {
			if (row.getString("qtitle").equals(title))
				return code("1");
			max = Math.max(max, row.getInt("qid"));
		}
		s.put(QUESTIONS, String.valueOf(max + 1), new JSONObject().put("qid", max + 1).put("qtitle", title).put("qinfo", info)
				.put("stuid", person.getString("stuid")).put("ctime", text(xml, "ctime")).put("accesscount", 0)
				.put("roomid", intOf(text(xml, "roomid"))));
		return code("0");
	}

	/** The answers of qid, oldest first, at most ps; "1" when there are none. */
	static JSONObject answers(StubServer s, int qid, int ps) throws JSONException {
		JSONArray items = new JSONArray();
		for (JSONObject row : answerRows(s, qid)) {
			if (items.length() >= ps)
				break;
			JSONObject person = s.get(AuthApi.PEOPLE, row.getString("stuid"));
			items.put(new JSONObject().put("uname", person == null ? "" : person.optString("uname")).put("qid", String.valueOf(qid))
					.put("uid", String.valueOf(uid(s, row.getString("stuid")))).put("imghead", "").put("content", encode(row.getString("content")))
					.put("ctime", row.getString("ctime")));
		}
		return code(items.length() == 0 ? "1" : "0").put("items", items);
	}

	/** XML inputdata {qid, stuid, answer, ctime}. */
	static JSONObject answer(StubServer s, JSONObject person, Document xml) throws JSONException {
		int qid = intOf(text(xml, "qid"));
		String text = decode(text(xml, "answer")).trim();
		if (question(s, qid) == null || text.isEmpty())
			return code("-1");
		s.put(ANSWERS, qid + "/" + (s.rows(ANSWERS).size() + 1), new JSONObject().put("qid", qid).put("stuid", person.getString("stuid"))
				.put("content", text).put("ctime", text(xml, "ctime")).put("n", s.rows(ANSWERS).size() + 1));
		return code("0");
	}

	/** cmd=fetchlovely: {errcode:"0", items:[{cid, name, ctype (number as text), duration}]}. */
	static JSONObject lovely(StubServer s, String stuid) throws JSONException {
		if (s.get(AuthApi.PEOPLE, stuid) == null)
			return new JSONObject().put("errcode", "-1");
		List<String> ids = new ArrayList<>();
		JSONArray seed = s.seed().getJSONObject("lovely").optJSONArray(stuid);
		for (int i = 0; seed != null && i < seed.length(); i++)
			ids.add(seed.getString(i));
		for (JSONObject like : s.rows(LegacyApi.LIKES))
			if (like.optString("uid").equals(String.valueOf(uid(s, stuid))) && !ids.contains(like.optString("cid")))
				ids.add(like.optString("cid"));
		JSONArray courses = s.seed().getJSONObject("legacy").getJSONArray("courses");
		JSONArray items = new JSONArray();
		for (String id : ids)
			for (int i = 0; i < courses.length(); i++)
				if (courses.getJSONObject(i).getString("courseid").equals(id))
					items.put(new JSONObject().put("cid", id).put("name", courses.getJSONObject(i).getString("name"))
							.put("ctype", String.valueOf(mediaType(courses.getJSONObject(i).getString("type"))))
							.put("duration", courses.getJSONObject(i).getInt("duration")));
		return new JSONObject().put("errcode", "0").put("items", items);
	}

	// ---- state and helpers ----------------------------------------------------------------

	/** Seed questions and those posted. */
	static List<JSONObject> all(StubServer s) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray seed = s.seed().getJSONObject("qa").getJSONArray("questions");
		for (int i = 0; i < seed.length(); i++)
			list.add(seed.getJSONObject(i));
		list.addAll(s.rows(QUESTIONS));
		return list;
	}

	static JSONObject question(StubServer s, int qid) throws JSONException {
		for (JSONObject row : all(s))
			if (row.getInt("qid") == qid)
				return row;
		return null;
	}

	/** Answers of qid, oldest first: the seed's, then those posted. */
	static List<JSONObject> answerRows(StubServer s, int qid) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray seed = s.seed().getJSONObject("qa").getJSONObject("answers").optJSONArray(String.valueOf(qid));
		for (int i = 0; seed != null && i < seed.length(); i++)
			list.add(seed.getJSONObject(i));
		List<JSONObject> posted = new ArrayList<>();
		for (JSONObject row : s.rows(ANSWERS))
			if (row.getInt("qid") == qid)
				posted.add(row);
		posted.sort((a, b) -> a.optInt("n") - b.optInt("n"));
		list.addAll(posted);
		return list;
	}

	private static int uid(StubServer s, String stuid) {
		return s.seed().optJSONObject("legacy").optJSONObject("uids").optInt(stuid, -1);
	}

	/** ComConstant.MEDIATYPE_* of a media type name. */
	private static int mediaType(String name) {
		int i = List.of("VIDEO", "CSF", "WEB", "ONLINE", "SCORM", "TXT", "IMAGE").indexOf(name.toUpperCase());
		return i + 1;
	}

	private static JSONObject code(String code) throws JSONException {
		return new JSONObject().put("errorcode", code);
	}

	private static String text(Document xml, String tag) {
		return xml.getElementsByTagName(tag).getLength() == 0 ? "" : xml.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static int intOf(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** As ComConvert.TextEncodeContext: ASCII other than letters and digits becomes %XX. */
	static String encode(String text) {
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
			sb.append(c > 127 || Character.isLetterOrDigit(c) ? String.valueOf(c) : String.format("%%%02X", (int) c));
		return sb.toString();
	}

	/** The reverse of encode (% or # followed by two hex digits). */
	static String decode(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c == '%' || c == '#') && i + 2 < text.length() && text.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
				sb.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
				i += 2;
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	// ---- accessors for tests ----------------------------------------------------------------

	/** The question asked in this run with this title ({qid, qtitle, qinfo, stuid, ctime, roomid}), or null. */
	public static JSONObject askedQuestion(StubServer s, String title) {
		synchronized (s) {
			for (JSONObject row : s.rows(QUESTIONS))
				if (row.optString("qtitle").equals(title))
					return StubServer.parse(row.toString());
			return null;
		}
	}

	/** The texts of the answers to qid, oldest first (seed and posted). */
	public static List<String> answerTexts(StubServer s, int qid) throws JSONException {
		List<String> texts = new ArrayList<>();
		synchronized (s) {
			for (JSONObject row : answerRows(s, qid))
				texts.add(row.getString("content"));
		}
		return texts;
	}
}
