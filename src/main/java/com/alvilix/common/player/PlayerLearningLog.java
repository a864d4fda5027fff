/*
 * Keeps a running study-time total and posts progress reports for one item. init must come first,
 * because it stores the item's fields and builds the okhttp client. report does nothing while
 * client is null, which is also the case after free. start and stop fold elapsedRealtime intervals
 * into studied, and update toggles them from the player's state. report snapshots everything into
 * JSON and enqueues the POST without waiting for the reply, and all state is guarded by the
 * object's lock.
 */
package com.alvilix.common.player;

import android.content.Context;
import android.os.SystemClock;

import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceSSLSocketClient;
import com.solbemex.common.BaseConstant;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Study-time reporter of one courseware item. start/stop count the time the learner is on it;
 * report sends code 0 (start), 1 (heartbeat) or 2 (end) to BaseConstant.URL_FORMAT_LEARNING_REPORT
 * as the form field param: the JSON of the log, AES-encrypted with AES_LEARNINGLOG_KEY/IV when
 * those are usable, else as it is. After report 2 the log is ended and reports nothing more.
 */
public class PlayerLearningLog {
	public static int VERSION_CODE = 2166;
	public static String VERSION_NAME = "3.2.2166";
	public static String AES_LEARNINGLOG_KEY = "";
	public static String AES_LEARNINGLOG_IV = "";

	public static final int STATUS_INIT = 0;
	public static final int STATUS_STARTED = 1;
	public static final int STATUS_ENDED = 2;

	private String stuid, fenyuan, classid, courseid, name, coverage;
	private int position, duration, percent, coveragecount, flags;
	private HashMap<String, String> external;
	private int status = STATUS_INIT;
	/**
	 * studied holds the finished intervals in ms, and since is the start of the running interval,
	 * or -1 when stopped.
	 */
	private long studied, since = -1;
	private OkHttpClient client;

	/** The learner's and the course's fields sent with every report of that course. */
	public static HashMap<String, String> getExternalXml(String stuid, String uname, String org, String classid, String lessonid,
			String cid, String fid, String title, String author, String coursetype, String keywords, String deviceId, int appId,
			int network) {
		HashMap<String, String> map = new HashMap<String, String>();
		String[] names = { "stuid", "uname", "org", "classid", "lessonid", "cid", "fid", "title", "author", "coursetype",
				"keywords", "deviceid" };
		String[] values = { stuid, uname, org, classid, lessonid, cid, fid, title, author, coursetype, keywords, deviceId };
		// names and values pair up by index, so both arrays must keep the same order and length; a
		// null value is sent as an empty string.
		for (int i = 0; i < names.length; i++)
			map.put(names[i], values[i] == null ? "" : values[i]);
		map.put("appid", String.valueOf(appId));
		map.put("network", String.valueOf(network));
		return map;
	}

	public void init(String stuid, String fenyuan, String classid, String courseid, String name, int position, int duration,
			int percent, String coverage, int coveragecount, int flags, HashMap<String, String> external, Context context) {
		this.stuid = stuid;
		this.fenyuan = fenyuan;
		this.classid = classid;
		this.courseid = courseid;
		this.name = name;
		this.position = position;
		this.duration = duration;
		this.percent = percent;
		this.coverage = coverage;
		this.coveragecount = coveragecount;
		this.flags = flags;
		this.external = external;
		// The client is built here, so DEBUG_UNLOCK as it stands at init decides the TLS setup
		// used for every report of this log.
		client = ServiceSSLSocketClient.configure(new OkHttpClient.Builder()).build();
	}

	public synchronized void start() {
		// A second start while running keeps the first start time, so no interval is counted
		// twice.
		if (since < 0)
			since = SystemClock.elapsedRealtime();
	}

	public synchronized void stop() {
		if (since >= 0)
			studied += SystemClock.elapsedRealtime() - since;
		since = -1;
	}

	/** Seconds counted so far. */
	public synchronized int getStudyTime() {
		// For example, 61500 ms finished plus 2000 ms running gives 63; the division truncates.
		return (int) ((studied + (since < 0 ? 0 : SystemClock.elapsedRealtime() - since)) / 1000);
	}

	public synchronized int getStatus() {
		return status;
	}

	public synchronized void update(boolean playing, int position, int duration) {
		this.position = position;
		this.duration = duration;
		if (playing)
			start();
		else
			stop();
	}

	public synchronized void report(int code, int position, int duration) {
		if (status == STATUS_ENDED || client == null)
			return;
		// The status changes before the JSON is built, so a code 2 ends the log even if building
		// fails below.
		status = code == 2 ? STATUS_ENDED : STATUS_STARTED;
		// report(1, 0, 0) keeps the position and duration last given to update().
		if (position > 0 || duration > 0) {
			this.position = position;
			this.duration = duration;
		}
		String plain;
		try {
			JSONObject json = new JSONObject().put("cmd", code).put("stuid", stuid).put("fenyuan", fenyuan)
					.put("classid", classid).put("courseid", courseid).put("name", name).put("position", this.position)
					.put("duration", this.duration).put("percent", percent).put("coverage", coverage)
					.put("coveragecount", coveragecount).put("flags", flags).put("studytime", getStudyTime())
					.put("version", VERSION_NAME);
			JSONObject ext = new JSONObject();
			for (Map.Entry<String, String> e : (external == null ? new HashMap<String, String>() : external).entrySet())
				ext.put(e.getKey(), e.getValue());
			plain = json.put("external", ext).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		String param = null;
		// Both the key and the IV must be non-empty; if encryptParam still fails, it returns null
		// and the plain JSON is sent.
		if (AES_LEARNINGLOG_KEY != null && !AES_LEARNINGLOG_KEY.isEmpty() && AES_LEARNINGLOG_IV != null && !AES_LEARNINGLOG_IV.isEmpty())
			param = ServiceRequestHelper.encryptParam(plain, AES_LEARNINGLOG_KEY, AES_LEARNINGLOG_IV, 0);
		// The format receives code, stuid and courseid, in that order.
		String url = String.format(BaseConstant.URL_FORMAT_LEARNING_REPORT, code, stuid, courseid);
		// enqueue returns at once; the reply is only closed and a failure is only printed, so the
		// caller never learns the outcome.
		client.newCall(new Request.Builder().url(url).post(new FormBody.Builder().add("param", param == null ? plain : param).build())
				.build()).enqueue(new Callback() {
					public void onFailure(Call call, IOException e) {
						e.printStackTrace();
					}

					public void onResponse(Call call, Response response) {
						response.close();
					}
				});
	}

	/** Ends the log: later reports are not sent. */
	public synchronized void free() {
		stop();
		client = null;
	}
}
