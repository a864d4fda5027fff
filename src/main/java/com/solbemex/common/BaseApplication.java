/*
 * Holds the process-wide state of the app, reached through getInstance once the platform has run
 * onCreate. onCreate sets things up in order: a device id made once and kept in the "State"
 * preferences, then the login and the bound person from the "BaseApplication" preferences, then
 * the configuration from assets, and then the image loader and the push service. Every setter of
 * the login or the binding writes it back to preferences at once with commit, so the next launch
 * restores it. Activities are tracked through lifecycle callbacks so that exit can finish all of
 * them.
 */
package com.solbemex.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;

import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.global.AppContext;
import com.alvilix.mlearning.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solbemex.login.LoginActivity;
import com.solbemex.login.LoginBindEntity;
import com.solbemex.login.LoginEntity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.FormBody;

import org.json.JSONObject;

/**
 * The application: login and device binding kept in preferences, the configuration and the
 * page templates from assets, the push token, and the open activities for exit().
 */
public class BaseApplication extends AppContext {
	public static Map<String, String> mapParameters = new HashMap<String, String>();
	/**
	 * Filled from JPush near the end of onCreate and empty before that.
	 */
	public static String pushToken = "";

	/**
	 * Set at the start of onCreate, so getInstance returns null before the platform has created
	 * the application.
	 */
	private static BaseApplication instance;
	/** The whole login is kept as JSON, its times as epoch milliseconds. */
	private static final Gson GSON = new GsonBuilder()
			.registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, c) -> new JsonPrimitive(date.getTime()))
			.registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, c) -> new Date(json.getAsLong()))
			.create();

	/**
	 * Starts as an empty object, but onCreate replaces it with the result of readJson, which is
	 * null when configuration.json is missing or is not valid JSON.
	 */
	public JSONObject jsonConfiguration = new JSONObject();
	private LoginEntity loginEntity;
	private LoginBindEntity bindEntity;
	/**
	 * Kept in memory only. It is never saved, so it is gone when the process ends.
	 */
	private PushMessageEntity userMessage;
	private boolean loginError = false;
	private String deviceId = "";
	/**
	 * Every activity created in this process. The callbacks registered in onCreate add and remove
	 * entries.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();

	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before init() and the rest of the setup, so code run from here on can already
		// use getInstance.
		instance = this;
		init();

		SharedPreferences state = getSharedPreferences("State", MODE_PRIVATE);
		deviceId = state.getString("DEVICE_ID", "");
		// A missing id is made from a random UUID with its four hyphens removed, which leaves 32
		// hex characters. commit saves it synchronously, so every later launch reads back the same
		// id.
		if (deviceId.isEmpty()) {
			deviceId = UUID.randomUUID().toString().replace("-", "");
			state.edit().putString("DEVICE_ID", deviceId).commit();
		}

		SharedPreferences sp = getSharedPreferences("BaseApplication", MODE_PRIVATE);
		// When nothing is stored, Gson parses "{}", so an entity object is still built on the
		// first launch.
		loginEntity = GSON.fromJson(sp.getString("login_entity", "{}"), LoginEntity.class);
		// Keys that were never written read back as "", so isBind is false until setBindEntity
		// runs.
		bindEntity = new LoginBindEntity(sp.getString("bind_stuid", ""), sp.getString("bind_idnum", ""),
				sp.getString("bind_uname", ""), sp.getString("bind_phone", ""));
		jsonConfiguration = readJson("configuration.json");

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		JPushInterface.init(this);
		pushToken = JPushInterface.getRegistrationID(this);

		// An activity is added when it is created and removed when it is destroyed, so the list
		// holds exactly the screens that exit must close.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) { activities.add(activity); }
			public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
			public void onActivityStarted(Activity activity) { }
			public void onActivityResumed(Activity activity) { }
			public void onActivityPaused(Activity activity) { }
			public void onActivityStopped(Activity activity) { }
			public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
		});
	}

	/** A JSON file in assets, or null when it is missing or unreadable. */
	public JSONObject readJson(String name) {
		// The whole asset is read with one read of available() bytes and decoded as UTF-8. Any
		// failure, such as a missing file or bad JSON, is printed and turns into null.
		try (InputStream in = getAssets().open(name)) {
			byte[] data = new byte[in.available()];
			int n = in.read(data);
			return new JSONObject(new String(data, 0, n, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public JSONObject getConfiguration() {
		return jsonConfiguration;
	}

	/** The page template of that name (assets/template_NAME.json), or null. */
	public JSONObject getTemplate(String name) {
		// For example, getTemplate("classdetail") reads template_classdetail.json. Each call reads
		// the asset again, because nothing is cached.
		return readJson("template_" + name + ".json");
	}

	public boolean isDebugVersion() {
		// True for a debug build, and for any build whose DEBUG_MODE field is not zero.
		return com.alvilix.mlearning.BuildConfig.DEBUG || com.alvilix.mlearning.BuildConfig.DEBUG_MODE != 0;
	}

	public String getDeviceId_2() {
		return deviceId;
	}

	public LoginEntity getLoginEntity() {
		return loginEntity;
	}

	public void setLoginEntity(LoginEntity entity) {
		loginEntity = entity;
		saveLoginEntity();
	}

	/**
	 * Stores the whole entity, with its dates as milliseconds, under login_entity with a
	 * synchronous commit. Every change to the login goes through here.
	 */
	private void saveLoginEntity() {
		getSharedPreferences("BaseApplication", MODE_PRIVATE).edit()
				.putString("login_entity", GSON.toJson(loginEntity)).commit();
	}

	public boolean haveLogon() {
		// Both checks are answered by LoginEntity. WelcomeActivity uses the result to choose
		// between the main screen and the login screen.
		return loginEntity.isLogin() && loginEntity.isValid();
	}

	public void setLoginToken(String appToken, long expire, long serverTime) {
		loginEntity.token = appToken;
		// The server sends seconds, and the Date fields are set in place in milliseconds, so
		// expire 1000 becomes 1000000 ms. token_expire, server_time and system_time must already
		// hold Date objects.
		loginEntity.token_expire.setTime(expire * 1000L);
		loginEntity.server_time.setTime(serverTime * 1000L);
		// The device clock is recorded at the same moment as the server time, so the two can be
		// compared later.
		loginEntity.system_time.setTime(System.currentTimeMillis());
		saveLoginEntity();
	}

	public void setGatewayToken(String uaaToken, long expire) {
		loginEntity.uaa_token = uaaToken;
		// expire is in seconds here too and is stored as milliseconds.
		loginEntity.uaa_token_expire.setTime(expire * 1000L);
		saveLoginEntity();
	}

	public LoginBindEntity getBindEntity() {
		return bindEntity;
	}

	public void setBindEntity(String stuid, String idnum, String uname, String phone) {
		bindEntity = new LoginBindEntity(stuid, idnum, uname, phone);
		// A null argument becomes "" in the entity. putString with null removes its key, and a
		// removed key also reads back as "" on the next launch.
		getSharedPreferences("BaseApplication", MODE_PRIVATE).edit().putString("bind_stuid", stuid)
				.putString("bind_idnum", idnum).putString("bind_uname", uname).putString("bind_phone", phone).commit();
	}

	public PushMessageEntity getUserMessage() {
		return userMessage;
	}

	public void setUserMessage(PushMessageEntity message) {
		userMessage = message;
	}

	public void setLoginError(boolean error) {
		loginError = error;
	}

	/** Sends an error report to URL_REPORT_LOG; the answer is not read. */
	public void reportLog(String tag, String text) {
		// A null text is sent as an empty field. The other fields are sent exactly as they are
		// given.
		FormBody body = new FormBody.Builder().add("tag", tag).add("text", text == null ? "" : text)
				.add("deviceid", deviceId).add("appid", "4").add("appver", "3.2.2166").build();
		ServiceRequestAsync request = new ServiceRequestAsync(0);
		request.setRequestListener(this, null, false);
		request.openPost(BaseConstant.URL_REPORT_LOG, body, 0);
	}

	/** The custom action bar: back finishes the screen, the title shows. */
	public boolean initCommonActionBar(final AppCompatActivity activity, String title) {
		ActionBar bar = activity.getSupportActionBar();
		// Without a support action bar nothing is changed and false is returned.
		// BaseWebViewActivity relies on that result before it touches the custom view.
		if (bar == null)
			return false;
		// DISPLAY_SHOW_CUSTOM as the only option shows the custom view in place of the default
		// title and home items.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		bar.setDisplayShowCustomEnabled(true);
		bar.setCustomView(R.layout.common_actionbar);
		bar.getCustomView().findViewById(R.id.common_button_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		// The close button starts hidden. BaseWebViewActivity shows it again when asked to.
		bar.getCustomView().findViewById(R.id.common_title_close).setVisibility(View.GONE);
		((TextView) bar.getCustomView().findViewById(R.id.common_title_name)).setText(title);
		return true;
	}

	public void logout() {
		// The stored login is replaced by a new LoginEntity and saved. The device id and the
		// binding are left as they are.
		loginEntity = new LoginEntity();
		saveLoginEntity();
	}

	public void login(Activity activity, boolean isRoot) {
		// Only starts the login screen; the calling activity stays open.
		Intent intent = new Intent(activity, LoginActivity.class);
		intent.putExtra("isRoot", isRoot);
		activity.startActivity(intent);
	}

	/** Closes every open screen. */
	public void exit() {
		// Iterates over a copy, because finishing an activity leads to onActivityDestroyed, which
		// removes entries from activities.
		for (Activity activity : new ArrayList<Activity>(activities))
			activity.finish();
	}
}
