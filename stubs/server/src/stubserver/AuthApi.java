// Stand-in for the app's back-end servers: the auth server (BaseConstant.URL_LOGIN = https://auth.example/app/).
package stubserver;

import com.alvilix.common.rpc.ServiceRequestHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Every request is a form POST with one field {@code param} = the JSON encrypted with key set 1
 * ({@code ServiceRequestHelper.encryptParam(json, 1, 1)}); every reply is the plain JSON envelope
 * {@code {"code":0,"message":"...","item":{...}}}, with a non-zero code and a Chinese message on
 * every error. Times and expiries are epoch seconds.
 */
final class AuthApi {
	static final String BASE = "/app/";

	// in-memory tables (StubServer.get/put): people by stuid (from the seed), bindings by imei,
	// SMS codes by phone, sessions (tokens) by stuid, push registrations by stuid
	static final String PEOPLE = "auth.people";
	static final String BINDINGS = "auth.bindings";
	static final String SMS = "auth.sms";
	static final String SESSIONS = "auth.sessions";
	static final String PUSH = "auth.push";

	/** Profile fields of a seed person that pwdlogin returns as they are. */
	static final String[] PROFILE = { "psncode", "fenyuan", "fenyuanurl", "gwid", "zyid", "rylb", "right",
			"xtid", "xturl", "xtinterface", "xthome", "xthomedebug" };

	static final long APP_TOKEN_SECONDS = 8 * 24 * 3600;
	static final long UAA_TOKEN_SECONDS = 12 * 3600;

	interface Call {
		JSONObject answer(StubServer s, JSONObject req) throws JSONException;
	}

	private AuthApi() {
	}

	static void register(StubServer s) {
		add(s, "bindquery", AuthApi::bindquery);
		add(s, "sendmsg", AuthApi::sendmsg);
		add(s, "bind", AuthApi::bind);
		add(s, "pwdlogin", AuthApi::pwdlogin);
		add(s, "sync", AuthApi::sync);
		add(s, "push/bind", AuthApi::pushBind);
		add(s, "logout", AuthApi::logout);
		add(s, "unbind", AuthApi::unbind);
	}

	static void loadSeed(StubServer s, JSONObject seed) throws JSONException {
		JSONArray people = seed.optJSONArray("people");
		for (int i = 0; people != null && i < people.length(); i++) {
			JSONObject person = people.getJSONObject(i);
			s.put(PEOPLE, person.getString("stuid"), person);
		}
	}

	private static void add(StubServer s, String name, Call call) {
		s.route(BASE + name, ex -> {
			try {
				Map<String, String> form = StubServer.formFields(StubServer.readBody(ex));
				String param = form.get("param");
				String plain = param == null || param.isEmpty() ? null : ServiceRequestHelper.decryptParam(param, 1);
				JSONObject req = null;
				try {
					req = plain == null ? null : new JSONObject(plain);
				} catch (JSONException e) {
					// not JSON: answered below as a parameter error
				}
				JSONObject reply;
				if (req == null) {
					reply = error(1, "参数错误");
				} else {
					StubServer.log(name + " " + req);
					synchronized (s) {
						reply = call.answer(s, req);
					}
				}
				StubServer.log(name + " -> code " + reply.optInt("code") + " " + reply.optString("message"));
				StubServer.sendJson(ex, 200, reply);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		});
	}

	// ---- endpoints ------------------------------------------------------------------------

	/** {imei, appid, devicetype} → {isbind:1, stuid, uname, idnum, phone} or {isbind:0}. */
	static JSONObject bindquery(StubServer s, JSONObject req) throws JSONException {
		JSONObject binding = s.get(BINDINGS, text(req, "imei"));
		JSONObject item = new JSONObject();
		if (binding == null) {
			item.put("isbind", 0);
		} else {
			item.put("isbind", 1);
			for (String key : new String[] { "stuid", "uname", "idnum", "phone" })
				item.put(key, binding.optString(key));
		}
		return ok(item);
	}

	/** {imei, phone, uname, idnum, appid, type} → issues a 6-digit code for the phone. */
	static JSONObject sendmsg(StubServer s, JSONObject req) throws JSONException {
		JSONObject person = matchPerson(s, req);
		if (person == null)
			return error(101, "人员信息不匹配");
		String phone = text(req, "phone");
		String code = String.format("%06d", s.random.nextInt(1000000));
		JSONObject sms = new JSONObject();
		sms.put("phone", phone);
		sms.put("code", code);
		sms.put("imei", text(req, "imei"));
		sms.put("type", req.optString("type"));
		sms.put("time", now());
		s.put(SMS, phone, sms);
		StubServer.log("sendmsg: SMS code " + code + " for phone " + phone);
		return ok(null);
	}

	/** {imei, code, phone, uname, idnum, appid, appver, devicetype, ...} → binds imei to the person: {stuid, uname}. */
	static JSONObject bind(StubServer s, JSONObject req) throws JSONException {
		String imei = text(req, "imei");
		if (imei.isEmpty())
			return error(1, "参数错误");
		JSONObject sms = s.get(SMS, text(req, "phone"));
		String code = text(req, "code");
		if (sms == null || code.isEmpty() || !code.equals(sms.optString("code")))
			return error(102, "验证码错误");
		JSONObject person = matchPerson(s, req);
		if (person == null)
			return error(101, "人员信息不匹配");
		JSONObject binding = new JSONObject(req.toString());
		binding.remove("code");
		binding.put("imei", imei);
		for (String key : new String[] { "stuid", "uname", "idnum", "phone" })
			binding.put(key, person.optString(key));
		binding.put("bindtime", now());
		JSONObject earlier = s.get(BINDINGS, imei);
		s.put(BINDINGS, imei, binding);
		StubServer.log("bind: imei " + imei + " -> " + person.optString("stuid")
				+ (earlier == null ? "" : " (was " + earlier.optString("stuid") + ")"));
		JSONObject item = new JSONObject();
		item.put("stuid", person.optString("stuid"));
		item.put("uname", person.optString("uname"));
		return ok(item);
	}

	/** {imei, stuid, passwd (MD5 hex), appid, appver, devicetype, ...} → profile and new tokens. */
	static JSONObject pwdlogin(StubServer s, JSONObject req) throws JSONException {
		String imei = text(req, "imei");
		String stuid = text(req, "stuid");
		JSONObject binding = s.get(BINDINGS, imei);
		JSONObject person = s.get(PEOPLE, stuid);
		if (binding == null || stuid.isEmpty() || !stuid.equals(binding.optString("stuid")) || person == null)
			return error(103, "设备未绑定");
		if (!text(req, "passwd").equalsIgnoreCase(person.optString("passwd_md5")))
			return error(1001, "密码错误");
		if (person.optBoolean("disabled", false))
			return error(104, "账号已停用");
		JSONObject session = newSession(s, stuid, imei);
		JSONObject item = new JSONObject();
		item.put("authtype", person.optInt("authtype", 1));
		item.put("stuid", stuid);
		item.put("stuname", person.optString("uname"));
		item.put("idnum", person.optString("idnum"));
		item.put("phone", person.optString("phone"));
		for (String key : PROFILE)
			item.put(key, person.optString(key));
		copyTokens(session, item);
		StubServer.log("pwdlogin: " + stuid + " logged in, app_token " + session.getString("app_token"));
		return ok(item);
	}

	/** {app_token, stuid, imei, appid} → renewed tokens. */
	static JSONObject sync(StubServer s, JSONObject req) throws JSONException {
		String stuid = text(req, "stuid");
		String token = text(req, "app_token");
		JSONObject session = s.get(SESSIONS, stuid);
		if (session == null || token.isEmpty() || !token.equals(session.optString("app_token"))
				|| session.optLong("app_token_expire") < now())
			return error(105, "令牌无效");
		String imei = text(req, "imei");
		session = newSession(s, stuid, imei.isEmpty() ? session.optString("imei") : imei);
		JSONObject item = new JSONObject();
		copyTokens(session, item);
		StubServer.log("sync: " + stuid + " renewed, app_token " + session.getString("app_token"));
		return ok(item);
	}

	/** {deviceid, devicetype, stuid, psncode, pushtoken, appid, appver} → stores the push token. */
	static JSONObject pushBind(StubServer s, JSONObject req) throws JSONException {
		String stuid = text(req, "stuid");
		if (stuid.isEmpty())
			return error(1, "参数错误");
		JSONObject push = new JSONObject(req.toString());
		push.put("time", now());
		s.put(PUSH, stuid, push);
		return ok(null);
	}

	/** {imei, appid, stuid, token} → clears the stuid's tokens. */
	static JSONObject logout(StubServer s, JSONObject req) throws JSONException {
		String stuid = text(req, "stuid");
		if (s.remove(SESSIONS, stuid) != null)
			StubServer.log("logout: tokens of " + stuid + " cleared");
		return ok(null);
	}

	/** {imei, appid, stuid, token} → removes the imei's binding. */
	static JSONObject unbind(StubServer s, JSONObject req) throws JSONException {
		String imei = text(req, "imei");
		if (s.remove(BINDINGS, imei) != null)
			StubServer.log("unbind: binding of imei " + imei + " removed");
		return ok(null);
	}

	// ---- helpers --------------------------------------------------------------------------

	/** The seed person whose name, ID number and phone are all those of the request, or null. */
	static JSONObject matchPerson(StubServer s, JSONObject req) {
		String uname = text(req, "uname");
		String idnum = text(req, "idnum");
		String phone = text(req, "phone");
		if (uname.isEmpty() || idnum.isEmpty() || phone.isEmpty())
			return null;
		for (JSONObject person : s.rows(PEOPLE)) {
			if (uname.equals(person.optString("uname")) && idnum.equalsIgnoreCase(person.optString("idnum"))
					&& phone.equals(person.optString("phone")))
				return person;
		}
		return null;
	}

	/** New app and uaa tokens for the stuid (lifetimes from the seed's "tokens"), stored and returned. */
	static JSONObject newSession(StubServer s, String stuid, String imei) throws JSONException {
		JSONObject life = s.seed().optJSONObject("tokens");
		long appSeconds = life == null ? APP_TOKEN_SECONDS : life.optLong("app_token_seconds", APP_TOKEN_SECONDS);
		long uaaSeconds = life == null ? UAA_TOKEN_SECONDS : life.optLong("uaa_token_seconds", UAA_TOKEN_SECONDS);
		long now = now();
		JSONObject session = new JSONObject();
		session.put("stuid", stuid);
		session.put("imei", imei);
		session.put("app_token", s.randomHex(16));
		session.put("app_token_expire", now + appSeconds);
		session.put("uaa_token", s.randomHex(16));
		session.put("uaa_token_expire", now + uaaSeconds);
		session.put("issued", now);
		s.put(SESSIONS, stuid, session);
		return session;
	}

	static void copyTokens(JSONObject session, JSONObject item) throws JSONException {
		for (String key : new String[] { "app_token", "app_token_expire", "uaa_token", "uaa_token_expire" })
			item.put(key, session.get(key));
		item.put("servertime", now());
	}

	static String text(JSONObject req, String key) {
		return req.optString(key, "").trim();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static JSONObject ok(JSONObject item) throws JSONException {
		return StubServer.envelope(0, "成功", item);
	}

	static JSONObject error(int code, String message) throws JSONException {
		return StubServer.envelope(code, message, null);
	}
}
