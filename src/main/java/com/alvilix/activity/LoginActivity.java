/*
 * Reads a user name and password, sends them as query parameters of a GET login request on a
 * background thread, and sends the outcome back to the UI thread through a Handler. The worker
 * retries on exceptions, parses the JSON reply, stores the account data in AppContext on success
 * and posts one of four NOTIFY codes. The handler shows a toast, opens HomeActivity on success,
 * and otherwise hides the progress view and clears login_flag. login_flag stops a second request
 * from starting while one is running. Back must be pressed twice in a row to exit.
 */
package com.alvilix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alvilix.global.AppContext;
import com.alvilix.global.ComConvert;
import com.alvilix.mlearning.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "ShowToast", "CommitPrefEdits" })
public class LoginActivity extends Activity implements View.OnClickListener {
	// Set by the first back press; any other key or a touch clears it, so only two consecutive
	// back presses exit.
	private boolean return_flag = false;
	// True from the start of a LoginThreadTask until the handler has processed that task's result.
	private boolean login_flag = false;
	// The Android ID followed by the IMEI; it is sent with the login request and also stored with
	// the login info.
	private String deviceid;
	private int devicetype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		findViewById(R.id.login_submit).setOnClickListener(this);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = "";
		// If getDeviceId throws SecurityException, imei keeps its initial value and deviceid is
		// built from the Android ID alone.
		try {
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
			// no IMEI for apps from Android 10 on
		}
		deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)
				+ imei;
		devicetype = tm.getPhoneType();
		// Maps the phone type to the pad parameter: a device with no phone radio gives 1, for
		// example a tablet, and any phone type gives 0.
		devicetype = devicetype == TelephonyManager.PHONE_TYPE_NONE ? 1 : 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_submit:
			if (!login_flag) {
				String userName = ((EditText) findViewById(R.id.login_edituserName))
						.getText().toString();
				String userPwd = ((EditText) findViewById(R.id.login_edituserPwd))
						.getText().toString();
				// The name is checked first, so at most one toast appears even when both fields
				// are empty.
				if ("".equals(userName)) {
					Toast.makeText(getApplicationContext(), "请输入用户名.",
							Toast.LENGTH_SHORT).show();
				} else if ("".equals(userPwd)) {
					Toast.makeText(getApplicationContext(), "请输入密码.",
							Toast.LENGTH_SHORT).show();
				} else {
					// Name and password are URI-encoded so characters such as & or = cannot break
					// the query; system is always 0 and version is the SDK level string.
					String url = String
							.format("https://learning.example/interfaces/op_user.ashx?cmd=1&usr=%s&pwd=%s&model=%s&device=%s&system=%d&version=%s&pad=%d",
									Uri.encode(userName),
									Uri.encode(userPwd),
									ComConvert
											.TextEncodeContext(android.os.Build.MODEL),
									deviceid, 0, android.os.Build.VERSION.SDK,
									devicetype);
					new LoginThreadTask(url).start();
					// Both the flag and the handler run on the UI thread, so the result can't be
					// processed before the flag is set here.
					this.login_flag = true;
					findViewById(R.id.login_progress).setVisibility(
							View.VISIBLE);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return_flag = false;
			return super.onKeyDown(keyCode, event);
		}
		if (return_flag) {
			System.exit(0);
		} else {
			Toast.makeText(this, "再按一次退出程序.", Toast.LENGTH_LONG).show();
			return_flag = true;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.return_flag = false;
		return super.onTouchEvent(event);
	}

	// These values travel as Message.what from the worker to handler.
	public static final int NOTIFY_STATUS_SUCCESS = 0;
	public static final int NOTIFY_STATUS_ERROR_CODE = 1;
	public static final int NOTIFY_STATUS_ERROR_JOSIN = 2;
	public static final int NOTIFY_STATUS_ERROR_NETWORK = 3;

	public class LoginThreadTask extends Thread {
		public static final int REQUEST_STATUS_SUCCESS = 0;
		public static final int REQUEST_STATUS_NODATA = 1;
		public static final int REQUEST_STATUS_EXCEPTION = 2;
		public static final int REQUEST_STATUS_INTERNET_ERROR = 3;
		public static final int REQUEST_STATUS_ERROR = -1;

		private String url = "";

		public LoginThreadTask(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			// Any HTTP response, 200 or not, ends the loop after exactly one message. Only an
			// exception counts as a failed attempt, and the loop gives up once request_count
			// exceeds 3, so four exceptions in a row produce a network error.
			int request_count = 0;
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443)); // the platform's own https socket factory
			while (true) {
				try {
					HttpResponse response = httpClient
							.execute(new HttpGet(this.url));
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						if (entity == null) {
							send_message(NOTIFY_STATUS_ERROR_NETWORK, "");
						} else {
							String datastr = EntityUtils.toString(entity);
							// On a 200 response with a body, parse_login_info sends the resulting
							// message itself.
							parse_login_info(datastr);
						}
					} else {
						send_message(NOTIFY_STATUS_ERROR_NETWORK, "");
					}
					break;
				} catch (Exception e) {
					e.printStackTrace();
					request_count++;
				}
				if (request_count > 3) {
					send_message(NOTIFY_STATUS_ERROR_NETWORK, "");
					break;
				}
			}
		}
	}

	// The handler is created with the activity instance on the main thread, so handleMessage runs
	// there and may update views.
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_STATUS_SUCCESS:
				Toast.makeText(LoginActivity.this.getApplicationContext(),
						"登录成功!", Toast.LENGTH_SHORT).show();
				Intent intent_home = new Intent();
				intent_home.setClass(LoginActivity.this, HomeActivity.class);
				startActivity(intent_home);
				LoginActivity.this.finish();
				break;
			case NOTIFY_STATUS_ERROR_CODE:
				Toast.makeText(LoginActivity.this.getApplicationContext(),
						msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case NOTIFY_STATUS_ERROR_JOSIN:
				Toast.makeText(LoginActivity.this.getApplicationContext(),
						"登录失败!", Toast.LENGTH_SHORT).show();
				Log.d("mlearning", "解析字符串异常!");
				break;
			case NOTIFY_STATUS_ERROR_NETWORK:
				Toast.makeText(LoginActivity.this.getApplicationContext(),
						"登录失败!", Toast.LENGTH_SHORT).show();
				Log.d("mlearning", "网络请求异常!");
				break;
			default:
				super.handleMessage(msg);
				return;
			}
			// Reached for all four NOTIFY codes, which re-enables the login button; unknown codes
			// return earlier and leave the state unchanged.
			LoginActivity.this.findViewById(R.id.login_progress)
					.setVisibility(View.GONE);
			LoginActivity.this.login_flag = false;
		}
	};

	// obj carries the server's errmsg for NOTIFY_STATUS_ERROR_CODE, and an empty string otherwise.
	public void send_message(int what, String obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}

	// Expects errcode, item, key and errmsg in the reply. errcode 0 always reports success, but
	// account data is stored only when item holds exactly one entry. Malformed JSON or a missing
	// key reaches the catch and reports NOTIFY_STATUS_ERROR_JOSIN.
	public void parse_login_info(String datastr) {
		try {
			JSONObject jsonObject = new JSONObject(datastr);
			int errorcode = jsonObject.getInt("errcode");
			if (errorcode == 0) {
				JSONArray jsonArray = jsonObject.getJSONArray("item");
				if (jsonArray.length() == 1) {
					JSONObject chlidobject = jsonArray.getJSONObject(0);
					AppContext appContext = (AppContext) getApplicationContext();
					appContext.setLoginInfo(chlidobject.getInt("uid"),
							chlidobject.getString("stuid"),
							chlidobject.getString("idnum"),
							chlidobject.getString("uname"), deviceid,
							jsonObject.getString("key"));
				}
				this.send_message(NOTIFY_STATUS_SUCCESS, "");
			} else {
				this.send_message(NOTIFY_STATUS_ERROR_CODE,
						jsonObject.getString("errmsg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.send_message(NOTIFY_STATUS_ERROR_JOSIN, "");
		}
	}
}
