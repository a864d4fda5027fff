// Stand-in for the app's back-end servers: the live-room state (live.example streamstate), the personal photo
// addresses on the training gateway, the survey QR server (survey.example stu_dcwj) and the training sign-in
// server (training.example sys_xyqd).
package stubserver;

import com.alvilix.common.rpc.ServiceRequestHelper;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Seed keys: "live_rooms" (rid, name, status 1 = live, liveurl, picurl), "surveys" (ewmid, url)
 * and "trainings" (id, name). Photo addresses (the app gets them from its web pages): POST
 * {@value #PHOTO}preview and {@value #PHOTO}upload on the gateway host; the stored photo is served
 * at {@value #PHOTO}file?stuid=..&id=.. and named in the preview reply's "data".
 */
public final class LivePhotoScanApi {
	static final String GATEWAY = "https://appgw.learning.example";
	static final String PHOTO = "/modapp/photo/";
	static final String PHOTOS = "ycpx.photos";
	static final String SIGNINS = "ycpx.signins";

	private LivePhotoScanApi() {
	}

	interface Call {
		JSONObject answer(StubServer s, HttpExchange ex, JSONObject req) throws JSONException;
	}

	static void register(StubServer s) {
		s.route("live.example", "/api/live/streamstate", handler(s, 1, LivePhotoScanApi::streamstate));
		s.route("appgw.learning.example", PHOTO + "preview", handler(s, 2, LivePhotoScanApi::preview));
		s.route("appgw.learning.example", PHOTO + "upload", handler(s, 2, LivePhotoScanApi::upload));
		s.route("appgw.learning.example", PHOTO + "file", ex -> file(s, ex));
		s.route("survey.example", "/SysRWDCWJ/modewm/appewm.do", handler(s, 2, LivePhotoScanApi::survey));
		s.route("training.example", "/SysJZPX/modapp/app.do", handler(s, 2, LivePhotoScanApi::signIn));
		s.route("live.example", "/cover.png", ex -> {
			try (InputStream in = LivePhotoScanApi.class.getResourceAsStream("/live_cover.png")) {
				StubServer.send(ex, "image/png", in.readAllBytes());
			}
		});
	}

	/** The photo stored for this person and record id, or null. */
	public static byte[] photo(StubServer s, String stuid, String id) {
		JSONObject row = s.get(PHOTOS, stuid + "/" + id);
		return row == null ? null : Base64.getDecoder().decode(row.optString("picStream"));
	}

	/** The training sign-ins of this person (stuid, returnparam, jd, wd, training), oldest first. */
	public static List<JSONObject> signIns(StubServer s, String stuid) {
		List<JSONObject> list = new ArrayList<>();
		synchronized (s) {
			for (int i = 0; s.get(SIGNINS, String.valueOf(i)) != null; i++)
				if (stuid.equals(s.get(SIGNINS, String.valueOf(i)).optString("stuid")))
					list.add(StubServer.parse(s.get(SIGNINS, String.valueOf(i)).toString()));
		}
		return list;
	}

	/** Reads the one field "param" (form or multipart), decrypts it with key set keySet. */
	private static com.sun.net.httpserver.HttpHandler handler(StubServer s, int keySet, Call call) {
		return ex -> {
			try {
				byte[] body = StubServer.readBody(ex);
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				String param = type != null && type.startsWith("multipart/") ? multipartParam(body, type) : StubServer.formFields(body).get("param");
				String plain = param == null ? null : ServiceRequestHelper.decryptParam(param, keySet);
				JSONObject reply;
				if (plain == null || !plain.startsWith("{")) {
					reply = StubServer.envelope(1, "参数错误", null);
				} else {
					synchronized (s) {
						reply = call.answer(s, ex, new JSONObject(plain));
					}
				}
				StubServer.log(ex.getRequestURI().getPath() + " -> code " + reply.optInt("code") + " " + reply.optString("message"));
				StubServer.sendJson(ex, 200, reply);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		};
	}

	private static String multipartParam(byte[] body, String type) {
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		for (String part : new String(body, StandardCharsets.UTF_8).split(boundary)) {
			int start = part.indexOf("\r\n\r\n");
			if (start > 0 && part.substring(0, start).contains("name=\"param\""))
				return part.substring(start + 4, part.lastIndexOf("\r\n"));
		}
		return null;
	}

	private static JSONObject seedItem(StubServer s, String list, String key, String value) throws JSONException {
		JSONArray items = s.seed().optJSONArray(list);
		for (int i = 0; items != null && i < items.length(); i++)
			if (items.getJSONObject(i).optString(key).equals(value))
				return items.getJSONObject(i);
		return null;
	}

	/** The gateway token of the request's person is required (header "token"). */
	private static boolean signedIn(StubServer s, HttpExchange ex, String stuid) {
		JSONObject session = s.get(AuthApi.SESSIONS, stuid);
		String token = ex.getRequestHeaders().getFirst("token");
		return session != null && token != null && token.equals(session.optString("uaa_token"));
	}

	/** {rid} → item {name, liveurl, status, picurl}. */
	static JSONObject streamstate(StubServer s, HttpExchange ex, JSONObject req) throws JSONException {
		JSONObject room = seedItem(s, "live_rooms", "rid", req.optString("rid"));
		if (room == null)
			return StubServer.envelope(1, "直播间不存在", null);
		JSONObject item = new JSONObject(room.toString());
		item.remove("rid");
		return StubServer.envelope(0, "", item);
	}

	/** {stuid, id?} → data: address of the stored photo, "" when none. */
	static JSONObject preview(StubServer s, HttpExchange ex, JSONObject req) throws JSONException {
		String stuid = req.optString("stuid"), id = req.optString("id");
		if (!signedIn(s, ex, stuid))
			return StubServer.envelope(401, "登录已失效", null);
		JSONObject reply = StubServer.envelope(0, "", null);
		reply.put("data", s.get(PHOTOS, stuid + "/" + id) == null ? "" : GATEWAY + PHOTO + "file?stuid=" + stuid + "&id=" + id);
		return reply;
	}

	/** {stuid, picType, picStream (Base64), id?} → stores the photo. */
	static JSONObject upload(StubServer s, HttpExchange ex, JSONObject req) throws JSONException {
		String stuid = req.optString("stuid");
		if (!signedIn(s, ex, stuid))
			return StubServer.envelope(401, "登录已失效", null);
		byte[] picture;
		try {
			picture = Base64.getDecoder().decode(req.optString("picStream"));
		} catch (IllegalArgumentException e) {
			picture = new byte[0];
		}
		if (picture.length == 0)
			return StubServer.envelope(2, "照片数据无效", null);
		s.put(PHOTOS, stuid + "/" + req.optString("id"), req);
		return StubServer.envelope(0, "照片上传成功", null);
	}

	static void file(StubServer s, HttpExchange ex) throws IOException {
		Map<String, String> q = StubServer.formFields(ex.getRequestURI().getRawQuery() == null ? new byte[0]
				: ex.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8));
		byte[] photo = photo(s, q.get("stuid"), q.get("id"));
		if (photo == null) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		StubServer.send(ex, "image/jpeg", photo);
	}

	/** {stuid, ewmid, ismobile} → rtnUrl: the survey's page for this person. */
	static JSONObject survey(StubServer s, HttpExchange ex, JSONObject req) throws JSONException {
		JSONObject survey = seedItem(s, "surveys", "ewmid", req.optString("ewmid"));
		if (survey == null || !"stu_dcwj".equals(StubServer.formFields(query(ex)).get("cmd")))
			return StubServer.envelope(1, "问卷不存在", null);
		JSONObject reply = StubServer.envelope(0, "请填写调查问卷", null);
		reply.put("rtnUrl", survey.getString("url") + "&stuid=" + req.optString("stuid"));
		return reply;
	}

	/** {stuid, psncode, returnparam (training id), jd, wd, wz} → stores the sign-in. */
	static JSONObject signIn(StubServer s, HttpExchange ex, JSONObject req) throws JSONException {
		JSONObject training = seedItem(s, "trainings", "id", req.optString("returnparam"));
		if (training == null || !"sys_xyqd".equals(StubServer.formFields(query(ex)).get("cmd")))
			return StubServer.envelope(1, "培训不存在", null);
		req.put("training", training.getString("name"));
		s.put(SIGNINS, String.valueOf(s.rows(SIGNINS).size()), req);
		return StubServer.envelope(0, "签到成功：" + training.getString("name"), null);
	}

	private static byte[] query(HttpExchange ex) {
		String q = ex.getRequestURI().getRawQuery();
		return q == null ? new byte[0] : q.getBytes(StandardCharsets.UTF_8);
	}
}
