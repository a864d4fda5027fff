/*
 * Helpers the Robolectric tests share: starting the stub server, polling the main looper, and
 * posting to the auth endpoints the way the app does. logIn calls bindDevice, which calls auth, so
 * a login always first binds the device through the SMS code flow. Values written into
 * BaseApplication are the ones the app's screens read afterwards.
 */
package com.solbemex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvilix.common.rpc.ServiceRequestHelper;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.login.LoginEntity;

import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import stubserver.StubServer;

/** What the tests share: the stand-in server, waiting for replies, a bound device, a login. */
public class AppTests {
	public static StubServer server() {
		StubServer server = StubServer.start();
		// reset clears what earlier tests left on the server, so every test starts from the same
		// data.
		server.reset();
		return server;
	}

	/** Runs the main looper until the condition holds (replies come from other threads). */
	public static void waitFor(BooleanSupplier condition) {
		// The 15 s limit is checked only after an idle and a check, so a condition that becomes
		// true at the last moment still passes.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first runs callbacks other threads posted to the main looper, which is how
			// their replies reach the screens.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				// The short sleep lets background threads move on between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Posts to the auth server as the app does and returns the reply. */
	public static JSONObject auth(String endpoint, JSONObject plain) throws Exception {
		// The JSON is encrypted into a single form field named param.
		FormBody body = new FormBody.Builder().add("param", ServiceRequestHelper.encryptParam(plain.toString(), 1, 1)).build();
		try (Response response = new OkHttpClient().newCall(new Request.Builder().url(BaseConstant.URL_LOGIN + endpoint).post(body).build()).execute()) {
			// The body is read inside try-with-resources, so the response is closed after reading.
			return new JSONObject(response.body().string());
		}
	}

	/** Binds this device to seed person S1001 through the server's SMS flow. */
	public static void bindDevice(StubServer server) throws Exception {
		JSONObject person = new JSONObject().put("imei", BaseApplication.getInstance().getDeviceId_2())
				.put("uname", "张伟").put("idnum", "110101199003071233").put("phone", "13912340001").put("appid", 4);
		auth("sendmsg", person);
		// put adds the code to the same object, so bind gets every sendmsg field plus the SMS code
		// the server recorded for that phone.
		auth("bind", person.put("code", server.lastSmsCode("13912340001")));
		BaseApplication.getInstance().setBindEntity("S1001", "110101199003071233", "张伟", "13912340001");
	}

	/** Binds the device, logs in as S1001 with the server and keeps the login as the app does. */
	public static LoginEntity logIn(StubServer server) throws Exception {
		bindDevice(server);
		JSONObject reply = auth("pwdlogin", new JSONObject().put("imei", BaseApplication.getInstance().getDeviceId_2())
				.put("stuid", "S1001").put("passwd", ServiceRequestHelper.getMD5String("abc12!")));
		LoginEntity login = LoginEntity.CreateFromJson(reply.getJSONObject("item"));
		// Marked as logged in before being stored, the state the screens expect after a real
		// login.
		login.setLogin(true);
		BaseApplication.getInstance().setLoginEntity(login);
		return login;
	}
}
