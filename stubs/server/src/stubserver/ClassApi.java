// Stand-in for the older servers of the tab app's groups, exams, class members and downloads (the
// http://*.example hosts written in com.alvilix.group, examination, trainingclass and transfer).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Seed: the top-level key {@code classes} (see its comment). Replies are the bare JSON the old
 * clients parse. Registrations, questionnaire answers and exam results the app posts are kept in
 * memory; the exam module list (a URL the code does not hold) is {@code ml.example/interfaces/op_exam.ashx?cmd=1&aid=}.
 * Downloadable course files are served for the legacy
 * courses of type VIDEO, CSF, TXT and IMAGE under {@code media.example/public/<id6 less 3>/<id6>/1/sd/},
 * with {@code Range: bytes=N-} answered by 206.
 */
public final class ClassApi {
	/** Size of every served course file: a few 16 KiB chunks, so progress moves. */
	static final int FILE_SIZE = 40000;
	static final String BINDS = "classes.binds";
	static final String SURVEYS = "classes.surveys";
	static final String RESULTS = "classes.results";

	private ClassApi() {
	}

	interface Call {
		Object answer(StubServer s, Map<String, String> q, String body) throws JSONException;
	}

	private static void json(StubServer s, String host, String path, Call call) {
		s.route(host, path, ex -> {
			try {
				String body = new String(StubServer.readBody(ex), StandardCharsets.UTF_8);
				Object reply;
				synchronized (s) {
					reply = call.answer(s, LegacyApi.query(ex), body);
				}
				StubServer.send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
	}

	static void register(StubServer s) {
		json(s, "elearning.example", "/mobile/searchdata.ashx", ClassApi::group);
		json(s, "portal.example", "/mobile/interfaces/activity.ashx", ClassApi::questionnaires);
		json(s, "ml.example", "/interfaces/op_exam.ashx", ClassApi::exam);
		json(s, "learning.example", "/interfaces/op_exam.ashx", ClassApi::exam);
		json(s, "mlearning.example", "/mobile/searchdata.ashx", ClassApi::members);
		try {
			JSONArray groups = classes(s).getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++)
				if (!groups.getJSONObject(i).getString("image").isEmpty())
					s.route(groups.getJSONObject(i).getString("image"), ex -> LegacyApi.picture(s, ex));
			JSONArray courses = s.seed().getJSONObject("legacy").getJSONArray("courses");
			for (int i = 0; i < courses.length(); i++) {
				String id = "000000" + courses.getJSONObject(i).getString("courseid");
				id = id.substring(id.length() - 6);
				String dir = "/public/" + id.substring(0, 3) + "/" + id + "/1/sd/";
				switch (courses.getJSONObject(i).getString("type")) {
				case "CSF":
					file(s, dir + "index.xml");
					file(s, dir + "screen.mp4");
					// fall through: a CSF course also has its video
				case "VIDEO":
					file(s, dir + "video.mp4");
					break;
				case "TXT":
					file(s, dir + "file.txt");
					break;
				case "IMAGE":
					file(s, dir + "file.jpg");
					break;
				default:
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException("bad classes seed", e);
		}
	}

	// ---- groups and questionnaires (elearning.example, portal.example) ---------------------

	/** cmd=8 (sid) the groups; cmd=9 (aid, sid, vcode) register; cmd=13 (aid = eid, idnum) questions; cmd=15 POST answers. */
	static Object group(StubServer s, Map<String, String> q, String body) throws JSONException {
		String cmd = q.getOrDefault("cmd", "");
		if ("15".equals(cmd))
			return submitSurvey(s, body);
		if ("13".equals(cmd))
			return surveyQuestions(s, q.getOrDefault("aid", ""), q.getOrDefault("idnum", ""));
		String sid = q.getOrDefault("sid", "");
		if (!knownUid(s, sid))
			return "9".equals(cmd) ? new JSONObject().put("errcode", "-1") : new JSONObject().put("errcode", -1);
		JSONArray groups = classes(s).getJSONArray("groups");
		if ("9".equals(cmd)) {
			JSONObject group = find(groups, "id", q.getOrDefault("aid", ""));
			if (group == null || !group.getString("vcode").equals(q.getOrDefault("vcode", "")))
				return new JSONObject().put("errcode", "-1");
			if (bound(s, group, sid))
				return new JSONObject().put("errcode", "-2");
			s.put(BINDS, group.getInt("id") + "/" + sid, new JSONObject().put("aid", group.getInt("id")).put("sid", sid));
			return new JSONObject().put("errcode", "0");
		}
		if (!"8".equals(cmd))
			return new JSONObject().put("errcode", -1);
		JSONArray items = new JSONArray();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject row = new JSONObject(groups.getJSONObject(i).toString());
			int joined = 0;
			for (JSONObject bind : s.rows(BINDS))
				joined += bind.getInt("aid") == row.getInt("id") ? 1 : 0;
			row.put("isbind", bound(s, row, sid) ? 1 : 0).put("stucount", row.getInt("stucount") + joined);
			row.remove("members");
			items.put(row);
		}
		return new JSONObject().put("errcode", 0).put("items", items);
	}

	/** cmd=4 (aid, uid): the questionnaires of a group. */
	static Object questionnaires(StubServer s, Map<String, String> q, String body) throws JSONException {
		JSONArray list = classes(s).getJSONObject("questionnaires").optJSONArray(q.getOrDefault("aid", ""));
		if (!"4".equals(q.get("cmd")) || !knownUid(s, q.getOrDefault("uid", "")) || list == null)
			return new JSONObject().put("errcode", -1);
		return new JSONObject().put("errcode", 0).put("items", list);
	}

	private static Object surveyQuestions(StubServer s, String eid, String idnum) throws JSONException {
		JSONArray list = classes(s).getJSONObject("questionnaire_questions").optJSONArray(eid);
		if (list == null || idnum.isEmpty())
			return new JSONObject().put("errcode", -1);
		JSONObject answers = s.get(SURVEYS, eid + "/" + idnum);
		JSONArray items = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject row = new JSONObject(list.getJSONObject(i).toString());
			row.put("myanswer", answers == null ? 0 : answers.optInt(String.valueOf(row.getInt("qindex"))));
			items.put(row);
		}
		return new JSONObject().put("errcode", 0).put("items", items);
	}

	/** <answers aid idnum><answer qindex result/>…</answers>: "0" stored, "-2" already answered, "-1" bad. */
	private static Object submitSurvey(StubServer s, String xml) throws JSONException {
		Matcher head = Pattern.compile("<answers aid=\"(\\d+)\" idnum=\"([^\"]+)\">").matcher(xml);
		if (!head.find() || classes(s).getJSONObject("questionnaire_questions").optJSONArray(head.group(1)) == null)
			return new JSONObject().put("errcode", "-1");
		String key = head.group(1) + "/" + head.group(2);
		if (s.get(SURVEYS, key) != null)
			return new JSONObject().put("errcode", "-2");
		JSONObject answers = new JSONObject();
		Matcher m = Pattern.compile("<answer qindex=\"(\\d+)\" result=\"(\\d+)\" />").matcher(xml);
		while (m.find())
			answers.put(m.group(1), Integer.parseInt(m.group(2)));
		s.put(SURVEYS, key, answers);
		return new JSONObject().put("errcode", "0");
	}

	// ---- exams (ml.example, learning.example) -----------------------------------------------

	/** cmd=1 modules of aid; cmd=3 papers of aid (mtype); cmd=2 papers of mid; cmd=4 questions of eid; cmd=6 POST answers; cmd=8 ranking (pi: rows to skip). */
	static Object exam(StubServer s, Map<String, String> q, String body) throws JSONException {
		String sid = q.getOrDefault("sid", "");
		if (!knownUid(s, sid))
			return new JSONObject().put("errcode", -1);
		JSONObject c = classes(s);
		JSONArray items = new JSONArray();
		switch (q.getOrDefault("cmd", "")) {
		case "1": {
			JSONArray modules = c.getJSONObject("modules").optJSONArray(q.getOrDefault("aid", ""));
			for (int i = 0; modules != null && i < modules.length(); i++) {
				JSONObject row = new JSONObject(modules.getJSONObject(i).toString());
				items.put(row.put("ecount", papers(s, row.getInt("mid")).size()));
			}
			break;
		}
		case "2":
		case "3":
			for (JSONObject module : modules(s, q.getOrDefault("aid", "")))
				if ("2".equals(q.get("cmd")) ? q.getOrDefault("mid", "").equals(module.getString("mid"))
						: q.getOrDefault("mtype", "").equals(module.getString("mtype")))
					for (JSONObject paper : papers(s, module.getInt("mid")))
						items.put(paper.put("mname", module.getString("name")));
			break;
		case "4": {
			JSONArray questions = c.getJSONObject("questions").optJSONArray(q.getOrDefault("eid", ""));
			if (questions == null)
				return new JSONObject().put("errcode", -1);
			items = questions;
			break;
		}
		case "6":
			return submitExam(s, q, sid, body);
		case "8":
			return ranking(s, q, sid);
		default:
			return new JSONObject().put("errcode", -1);
		}
		return new JSONObject().put("errcode", 0).put("items", items);
	}

	/** The exam modules of a group; with mid given and no aid, every group's. */
	private static List<JSONObject> modules(StubServer s, String aid) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONObject all = classes(s).getJSONObject("modules");
		for (Iterator<String> it = all.keys(); it.hasNext();) {
			String key = it.next();
			for (int i = 0; (aid.isEmpty() || aid.equals(key)) && i < all.getJSONArray(key).length(); i++)
				list.add(all.getJSONArray(key).getJSONObject(i));
		}
		return list;
	}

	/** The papers of a module, with qcount and tpoint from their questions. */
	private static List<JSONObject> papers(StubServer s, int mid) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray papers = classes(s).getJSONArray("papers");
		for (int i = 0; i < papers.length(); i++) {
			JSONObject paper = new JSONObject(papers.getJSONObject(i).toString());
			if (paper.getInt("mid") != mid)
				continue;
			JSONArray questions = classes(s).getJSONObject("questions").getJSONArray(paper.getString("eid"));
			int points = 0;
			for (int k = 0; k < questions.length(); k++)
				points += questions.getJSONObject(k).getInt("point");
			list.add(paper.put("qcount", questions.length()).put("tpoint", points));
		}
		return list;
	}

	/** Scores <answer result_m result_s qid/> against the paper: right single/judge choice or the exact set of a multiple choice. */
	private static Object submitExam(StubServer s, Map<String, String> q, String sid, String xml) throws JSONException {
		String eid = q.getOrDefault("eid", "");
		JSONArray questions = classes(s).getJSONObject("questions").optJSONArray(eid);
		if (questions == null)
			return new JSONObject().put("errcode", -1);
		int score = 0;
		int answered = 0;
		Matcher m = Pattern.compile("<answer result_t=\"[^\"]*\" result_m=\"([\\d,]*)\" result_s=\"(-?\\d+)\" qindex=\"\\d+\" acount=\"\\d+\" qid=\"(\\d+)\" />").matcher(xml);
		while (m.find()) {
			JSONObject question = find(questions, "qid", m.group(3));
			if (question == null)
				return new JSONObject().put("errcode", -1);
			answered++;
			boolean right = question.getInt("type") == 2 ? question.getString("right_m").equals(m.group(1))
					: question.getInt("right_s") == Integer.parseInt(m.group(2));
			score += right ? question.getInt("point") : 0;
		}
		if (answered != questions.length())
			return new JSONObject().put("errcode", -1);
		JSONObject paper = find(classes(s).getJSONArray("papers"), "eid", eid);
		s.put(RESULTS, eid + "/" + sid, new JSONObject().put("eid", eid).put("mid", paper.getInt("mid")).put("sid", sid).put("score", score));
		return new JSONObject().put("errcode", 0);
	}

	/** The seed's earlier results of a module and the scores posted (summed per learner), best first; pi rows skipped, ps rows given. */
	private static Object ranking(StubServer s, Map<String, String> q, String sid) throws JSONException {
		String mid = q.getOrDefault("mid", "");
		List<JSONObject> rows = new ArrayList<>();
		JSONArray seed = classes(s).getJSONObject("ranking").optJSONArray(mid);
		for (int i = 0; seed != null && i < seed.length(); i++)
			rows.add(new JSONObject(seed.getJSONObject(i).toString()));
		JSONObject mine = null;
		for (JSONObject result : s.rows(RESULTS)) {
			if (!mid.equals(String.valueOf(result.getInt("mid"))))
				continue;
			JSONObject row = null;
			for (JSONObject r : rows)
				row = result.getString("sid").equals(r.optString("sid")) ? r : row;
			if (row == null) {
				JSONObject person = personOfUid(s, result.getString("sid"));
				row = new JSONObject().put("sid", result.getString("sid")).put("sname", person.optString("uname"))
						.put("oname", person.optString("fenyuan")).put("tscore", 0).put("acount", 0);
				rows.add(row);
			}
			row.put("tscore", row.getInt("tscore") + result.getInt("score")).put("acount", row.getInt("acount") + 1);
		}
		rows.sort((a, b) -> b.optInt("tscore") - a.optInt("tscore"));
		int skip = Integer.parseInt(q.getOrDefault("pi", "0"));
		int size = Integer.parseInt(q.getOrDefault("ps", "10"));
		JSONArray items = new JSONArray();
		JSONObject me = new JSONObject().put("mcount", 0).put("mscore", 0).put("mpos", 0);
		for (int i = 0; i < rows.size(); i++) {
			JSONObject row = rows.get(i).put("topid", i + 1);
			if (sid.equals(row.optString("sid")))
				me.put("mcount", row.getInt("acount")).put("mscore", row.getInt("tscore")).put("mpos", i + 1);
			if (i >= skip && items.length() < size)
				items.put(row);
		}
		return new JSONObject().put("errcode", 0).put("result", new JSONArray().put(me)).put("items", items);
	}

	// ---- class members (mlearning.example) ----------------------------------------------------

	/** cmd=16 (aid, brid: the last trid already shown, ps): the members after brid. */
	static Object members(StubServer s, Map<String, String> q, String body) throws JSONException {
		JSONArray all = classes(s).getJSONObject("members").optJSONArray(q.getOrDefault("aid", ""));
		if (!"16".equals(q.get("cmd")) || all == null)
			return new JSONObject().put("errcode", -1);
		int brid = Integer.parseInt(q.getOrDefault("brid", "0"));
		int ps = Integer.parseInt(q.getOrDefault("ps", "20"));
		JSONArray items = new JSONArray();
		for (int i = 0; i < all.length() && items.length() < ps; i++)
			if (all.getJSONObject(i).getInt("trid") > brid)
				items.put(all.getJSONObject(i));
		return new JSONObject().put("errcode", 0).put("items", items);
	}

	// ---- state and helpers ------------------------------------------------------------------

	private static JSONObject classes(StubServer s) throws JSONException {
		return s.seed().getJSONObject("classes");
	}

	private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).optString(key).equals(value))
				return list.getJSONObject(i);
		return null;
	}

	private static boolean bound(StubServer s, JSONObject group, String sid) throws JSONException {
		JSONArray members = group.optJSONArray("members");
		for (int i = 0; members != null && i < members.length(); i++)
			if (String.valueOf(members.getInt(i)).equals(sid))
				return true;
		return s.get(BINDS, group.getInt("id") + "/" + sid) != null;
	}

	private static boolean knownUid(StubServer s, String uid) throws JSONException {
		return personOfUid(s, uid) != null;
	}

	private static JSONObject personOfUid(StubServer s, String uid) throws JSONException {
		JSONObject uids = s.seed().getJSONObject("legacy").getJSONObject("uids");
		for (Iterator<String> it = uids.keys(); it.hasNext();) {
			String stuid = it.next();
			if (String.valueOf(uids.getInt(stuid)).equals(uid))
				return s.get(AuthApi.PEOPLE, stuid);
		}
		return null;
	}

	// ---- accessors for tests ----------------------------------------------------------------

	/** Whether this uid registered (in this run) for this group. */
	public static boolean registered(StubServer s, int aid, int uid) {
		return s.get(BINDS, aid + "/" + uid) != null;
	}

	/** The questionnaire answers stored for this idnum ({qindex: option}), or null. */
	public static JSONObject surveyAnswers(StubServer s, int eid, String idnum) {
		JSONObject row = s.get(SURVEYS, eid + "/" + idnum);
		return row == null ? null : StubServer.parse(row.toString());
	}

	/** The score the server gave this uid's submitted paper, or -1. */
	public static int examScore(StubServer s, int eid, int uid) {
		JSONObject row = s.get(RESULTS, eid + "/" + uid);
		return row == null ? -1 : row.optInt("score", -1);
	}

	private static void file(StubServer s, String path) {
		s.route("media.example", path, ex -> sendFile(ex, content(path)));
	}

	/** The bytes of a served file: its path repeated up to FILE_SIZE. */
	public static byte[] content(String path) {
		byte[] name = path.getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[FILE_SIZE];
		for (int i = 0; i < data.length; i++)
			data[i] = name[i % name.length];
		return data;
	}

	private static void sendFile(HttpExchange ex, byte[] data) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.matches("bytes=\\d+-"))
			from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
		byte[] part = Arrays.copyOfRange(data, from, data.length);
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		if (from > 0)
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		ex.sendResponseHeaders(from > 0 ? 206 : 200, part.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(part);
		}
	}
}
