/*
 * Runs the login screen: each time it starts it shows a time-of-day greeting and posts an
 * encrypted bind query, then sends the user to the bind screen when the device has no bound user.
 * Otherwise the user can post an encrypted password login. Both requests go through
 * ServiceRequestAsync fields that are freed in onStop, so the bind check runs again whenever the
 * screen returns. A successful login stores the login entity in BaseApplication, restarts
 * MainActivity as the task root when the activity was opened with isRoot, and finishes with
 * RESULT_OK. onActivityResult takes results from the bind and password screens, and pressing back
 * twice exits the app.
 */
package com.solbemex.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chinapost.mobile.portal.app.pauth.PortalAuthManager;
import com.chinapost.mobile.portal.app.pauth.model.PortalScope;
import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.home.MainActivity;
import com.solbemex.home.WelcomeActivity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.mlearning.R;

import java.util.Date;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录欢迎界面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * 绑定界面返回code
	 */
	public static final int REQUEST_CODE_BIND = 100;

	/**
	 * 清除profile以及修改密码，重新绑定之后，再次跳转到登陆，返回code
	 */
	public static final int REQUEST_CODE_RESET = 101;

	/**
	 * 弹出界面，修改密码  和  忘记密码  跳转进来的  重置密码
	 */
	public static final int REQUEST_CODE_SETPASS = 102;
	
	/**
	 * 登录请求对象
	 */
	public ServiceRequestAsync loginRequest = new ServiceRequestAsync(1);

	/**
	 * 绑定请求对象
	 */
	public ServiceRequestAsync bindQueryRequest = new ServiceRequestAsync(1);

	/**
	 * 是否返回主界面
	 */
	public boolean returnToMain = false;

	/**
	 * 按返回一次之后再退出的标识
	 */
	public boolean exitPending = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before any findViewById call below, or those calls return null.
		setContentView(R.layout.login_login);

		// 提交按钮
		findViewById(R.id.login_submit).setOnClickListener(this);

		// 重新绑定
		findViewById(R.id.login_reset_bind).setOnClickListener(this);
		// 重置密码
		findViewById(R.id.login_reset_submit).setOnClickListener(this);

		// The portal login entry is made visible and sent to the same onClick switch as the other
		// buttons.
		findViewById(R.id.person_ywx_login).setVisibility(View.VISIBLE);
		findViewById(R.id.person_ywx_login).setOnClickListener(this);

		// 是否返回主界面
		this.returnToMain = this.getIntent().getExtras().getBoolean("isRoot", false);

		// 读取绑定信息
		LoginBindEntity prop = BaseApplication.getInstance().getBindEntity();
		// A name is shown only for a bound device; an unbound device is sent to the bind screen by
		// the query that onStart starts.
		if (prop.isBind()) {
			// 显示用户名
			((TextView)findViewById(R.id.login_welcome_name)).setText(prop.uname);
		}

		// 清除密码的焦点
		((EditText)findViewById(R.id.login_input_pass)).clearFocus();
		// Runs after setContentView because it needs the person_privacy view from the layout.
		initPrivacy();
	}

	@Override
	public void onStart() {

		super.onStart();

		// The greeting is rebuilt on every start, so a screen that comes back later shows the
		// current part of the day.
		Date date = new Date();
		String title = getTimeTitle(date);
		// 显示时间
		((TextView)findViewById(R.id.login_welcome_time)).setText(title);

		// The bind query repeats on every start; query_bind returns at once if a query is still in
		// flight.
		query_bind();
	}

	@Override
	public void onStop() {

		// Both requests are freed when the screen stops, and onStart sends a new bind query when
		// it comes back.
		this.bindQueryRequest.free();
		this.loginRequest.free();

		super.onStop();
	}

	@Override
	public void onClick(View v) {

		Intent intent = null;

		switch (v.getId()) {
		case R.id.login_reset_bind:
			// returnable is true here because the user chose to rebind and may back out; the
			// forced bind opened from query_bind passes false.
			intent = new Intent(this, LoginBindActivity.class);
			intent.putExtra("returnable", true);
			startActivityForResult(intent, REQUEST_CODE_BIND);
			break;
		case R.id.login_reset_submit:
			String url = BaseApplication.getInstance().jsonConfiguration.optString("url_reset_password",
					"https://203.0.113.10:85/modphone/passwd_unedit.html");
			if (null == url) {
				return;
			}
			// The reset page opens in the shared web view activity, which gets title, url and
			// referer through a Bundle.
			intent = new Intent(this, BaseWebViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "重置密码");
			bundle.putString("url", url);
			bundle.putString("referer", "https://portal.example");
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.login_submit:
			login_submit(false);
			break;
		case R.id.person_ywx_login:
			try {
				// The generated code is kept in the static WelcomeActivity.authCode before the
				// flow starts, so it is already set when startPortalAuthCode runs. If a
				// NameNotFoundException is thrown, only the stack trace is printed.
				WelcomeActivity.authCode = PortalAuthManager.INSTANCE.generatePAuthCode(PortalScope.USER);
				PortalAuthManager.INSTANCE.startPortalAuthCode(WelcomeActivity.authCode);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 获取当前时间段标题
	 * 
	 * @param date
	 */
	public String getTimeTitle(Date date) {

		String strTitle = "晚上";
		// Hours come from the deprecated Date API, in the default time zone. Ranges: 5–7, 8–11,
		// 12–18, and all other hours (19–23 and 0–4) fall to the initial value. For example, 18:59
		// gives hour 18 and takes the 12–18 branch, and 04:30 gives the last branch.
		int hour = date.getHours();

		if (hour >= 5 && hour < 8) {
			strTitle = "早上";
		} else if (hour >= 8 && hour < 12) {
			strTitle = "上午";
		} else if (hour >= 12 && hour < 19) {
			strTitle = "下午";
		} else {
			strTitle = "晚上";
		}

		return strTitle;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
			// On RESULT_OK the bind screen's four extras are stored in BaseApplication and the
			// name label is refreshed; on any other result the stored binding is left as it was.
			case REQUEST_CODE_BIND:
				if (resultCode == RESULT_OK) {
					String stuid = data.getExtras().getString("stuid");
					String uname = data.getExtras().getString("uname");
					String idnum = data.getExtras().getString("idnum");
					String phone = data.getExtras().getString("phone");
					BaseApplication app = BaseApplication.getInstance();
					app.setBindEntity(stuid, idnum, uname, phone);
					((TextView)findViewById(R.id.login_welcome_name)).setText(uname);
				}
				break;
			// The password screen result ends this activity whatever resultCode it carries.
			// MainActivity is restarted as a new task root first only when the activity was opened
			// with isRoot.
			case REQUEST_CODE_SETPASS:
				if (this.returnToMain) {
					Intent intent = new Intent(this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}
				setResult(RESULT_OK, new Intent());
				finish();
				break;
			// Only a confirmed reset clears the application's login-error flag.
			case REQUEST_CODE_RESET:
				if (resultCode == RESULT_OK) {
					BaseApplication.getInstance().setLoginError(false);
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 构造绑定检查请求包
	 */
	public String build_param_request_bind(String deviceId) {
		// Returns the JSON text with imei, appid and devicetype. If building it throws, it returns
		// an empty string, which query_bind still encrypts and sends.
		JSONObject param = new JSONObject();
		try {
			param.put("imei", deviceId);
			param.put("appid", 4);
			param.put("devicetype", 1);
			return param.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 构建登录验证参数
	 * @param passwd
	 * @param stuid
	 */
	public String build_param_request_login(String passwd, String stuid, String deviceId) {
		JSONObject param = new JSONObject();
		try {
			// The passwd field holds the result of ServiceRequestHelper.getMD5String, not the
			// typed text; the other fields describe the app and the device from Build.
			String md5passwd = ServiceRequestHelper.getMD5String(passwd);
			param.put("imei", deviceId);
			param.put("stuid", stuid);
			param.put("passwd", md5passwd);
			param.put("appid", 4);
			param.put("appver", "3.2.2166");
			param.put("devicetype", 1);
			param.put("devicever", Build.VERSION.RELEASE);
			param.put("devicemf", Build.BRAND);
			param.put("devicename", Build.MODEL);
			param.put("devicemisc", "");
			return param.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 验证密码是否符合密码格式
	 * @param password
	 */
	public boolean verify_password(String password) {
		// 数字、字母、特殊字符都至少有一个
		return password.matches(BaseConstant.PASSWORD_REGEX);
	}

	/**
	 * 验证输入的密码和用户名
	 */
	public boolean verify_input(String username, String password) {

		// 用户名可以为空
		if ("".equals(username)) {
			// An empty name label returns true before the password is checked; login_submit then
			// still applies the format check and requires a bound stuid.
			return true;
		}

		// 密码不能为空
		if ("".equals(password)) {
			Toast.makeText(this, R.string.login_error_pass_null, Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	/**
	 * 检查是否绑定成功
	 * @param result
	 */
	public boolean parse_result_check(String result) {

		try {

			JSONObject object = new JSONObject(result);

			// getJSONObject throws when item is missing. The catch below then returns false, which
			// the caller treats the same as an unbound device.
			JSONObject item = object.getJSONObject("item");

			// A missing isbind defaults to 0, so only an explicit 1 counts as bound. A missing
			// uname falls back to a default label, and the other fields fall back to empty
			// strings.
			int value = item.optInt("isbind", 0);
			if (value == 1) {
				String stuid = item.optString("stuid", "");
				String uname = item.optString("uname", "本人");
				String idnum = item.optString("idnum", "");
				String phone = item.optString("phone", "");

				// 显示用户名
				((BaseApplication) this.getApplication()).setBindEntity(stuid, idnum, uname, phone);
				((TextView)findViewById(R.id.login_welcome_name)).setText(uname);

				return true;
			}

			return false;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * 返回的登录时的验证数据
	 * 
	 * @param result
	 */
	public boolean parse_result_login(String result) {
		try {
			JSONObject object = new JSONObject(result);
			JSONObject item = object.getJSONObject("item");
			// A null entity returns false, and the login listener then clears the password field.
			LoginEntity entityLogin = LoginEntity.CreateFromJson(item);

			if (entityLogin != null) {
				entityLogin.setLogin(true);

				// 把登录数据置入全局变量中
				BaseApplication.getInstance().setLoginEntity(entityLogin);

				// 登录成功后保存push标识为null。
				if (returnToMain) {
					// The push token is set to the literal string "null" in the "State"
					// preferences, and only on the isRoot path; commit writes it synchronously
					// before MainActivity starts.
					SharedPreferences baseSharedPreferences = this.getSharedPreferences("State", MODE_PRIVATE);
					baseSharedPreferences.edit().putString("PUSH_TOKEN", "null").commit();

					Intent intent = new Intent(this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
				}

				// Both paths report RESULT_OK and close the screen, so a caller started for result
				// learns that login succeeded.
				setResult(RESULT_OK, new Intent());
				this.finish();

				return true;
			}

			return false;
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return false;
	}

	/**
	 * 查询设备的绑定状态
	 */
	public void query_bind() {

		// Repeated onStart calls or retry taps do not stack a second query while one is running.
		if (this.bindQueryRequest.isRequesting()) {
			return;
		}

		String param = ServiceRequestHelper.encryptParam(build_param_request_bind(
				BaseApplication.getInstance().getDeviceId_2()), 1, 1);
		FormBody.Builder formBuilder = new FormBody.Builder()
				.add("param", param);
		FormBody requestBody = formBuilder.build();

		// URL_LOGIN is a mutable static that is read at call time, so a retry after a server
		// switch goes to the other server.
		String url = BaseConstant.URL_LOGIN + "bindquery";

		this.bindQueryRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int what, int status, ServiceRequestResult result, String responseText) {

				// Only result.code is checked here, not status. A code of 0 with an unparsable or
				// unbound reply opens the non-returnable bind screen; any other code takes the
				// failover path.
				if (result.code == 0) {
					if (!parse_result_check(responseText)) {
						// 未绑定，跳转到绑定界面
						Intent intent = new Intent(LoginActivity.this, LoginBindActivity.class);
						intent.putExtra("returnable", false);

						LoginActivity.this.startActivityForResult(intent, REQUEST_CODE_BIND);
					}

					return;
				}

				BaseApplication.getInstance().reportLog("querybind", BaseConstant.SERVER_AUTH_IPLIST);

				// 切换主备服务器
				if (BaseConstant.URL_LOGIN.equals(BaseConstant.URL_LOGIN_MASTER)) {
					BaseConstant.URL_LOGIN = BaseConstant.URL_LOGIN_SLAVER;
				} else {
					BaseConstant.URL_LOGIN = BaseConstant.URL_LOGIN_MASTER;
				}

				AlertDialog.Builder dialog = new AlertDialog.Builder(LoginActivity.this);
				dialog.setTitle("");
				dialog.setMessage("服务器访问异常，请检查网络并点击\"重试\"。");
				dialog.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						query_bind();
					}
				});
				// The dialog cannot be cancelled, so the only way out is Retry, which calls
				// query_bind again against the server just chosen.
				dialog.setCancelable(false);
				dialog.show();
			}
		}, false);
		this.bindQueryRequest.openPost(url, requestBody, 0);
	}

	/**
	 * 提交登录比较
	 */
	public void login_submit(boolean reLogin) {

		// 登录请求中，不能重新开始请求。
		BaseApplication ctx = BaseApplication.getInstance();
		if (this.loginRequest.isRequesting()) {
			Toast.makeText(this, R.string.login_error_requesting, Toast.LENGTH_SHORT).show();
			return;
		}

		// When reLogin is set, a fixed placeholder is written into the password field before it is
		// read and checked like typed input.
		if (reLogin) {
			((EditText)findViewById(R.id.login_input_pass)).setText("************");
		}

		// The user name is read from the welcome label, which shows the bound uname, not from an
		// input field.
		String username = ((TextView)findViewById(R.id.login_welcome_name)).getText().toString();
		String password = ((EditText)findViewById(R.id.login_input_pass)).getText().toString();

		// 验证其它输入的合理性
		if (!verify_input(username, password)) {
			return;
		}

		if (!verify_password(password)) {
			Toast.makeText(this, "密码必须包含数字、字母和特殊符号，请点击\"忘记密码\"进行修改。", Toast.LENGTH_SHORT).show();
			return;
		}

		LoginBindEntity prop = ctx.getBindEntity();
		// An empty stuid means nothing is bound, so no login request is built.
		if (prop.stuid.isEmpty()) {
			Toast.makeText(this, R.string.login_error_nobind, Toast.LENGTH_SHORT).show();
			return;
		}

		String param = ServiceRequestHelper.encryptParam(
				build_param_request_login(password, prop.stuid, ctx.getDeviceId_2()), 1 , 1);
		FormBody.Builder formBuilder = new FormBody.Builder()
				.add("param", param);
		FormBody requestBody = formBuilder.build();

		String url = BaseConstant.URL_LOGIN + "pwdlogin";
		this.loginRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
			@Override
			public void onCompletion(int what, int status, ServiceRequestResult result, String responseText) {

				// Transport states are checked before result.code. Failed, exception and parse
				// states each show their own message, and any other state that is not OK is
				// ignored silently.
				if (status == ServiceRequestAsync.STATUS_FAILED) {
					Toast.makeText(LoginActivity.this, com.alvilix.common.R.string.error_request_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				if (status == ServiceRequestAsync.STATUS_EXCEPTION) {
					Toast.makeText(LoginActivity.this, com.alvilix.common.R.string.error_request_exception, Toast.LENGTH_SHORT).show();
					return;
				}
				if (status == ServiceRequestAsync.STATUS_PARSE) {
					Toast.makeText(LoginActivity.this, R.string.error_request_parse, Toast.LENGTH_SHORT).show();
					return;
				}
				if (status != ServiceRequestAsync.STATUS_OK) {
					return;
				}

				// Code 0 means success. -99999999 is a network-style failure. Codes 11 to 999 show
				// the server's own message, so 500 shows result.message. Every other code, such as
				// 10 or 1000, shows the generic wrong-password text.
				if (result.code == 0) {
					if (!parse_result_login(responseText)) {
						// 登录数据解析失败，清空密码
						((TextView) findViewById(R.id.login_input_pass)).setText("");
					}
				} else if (result.code == -99999999) {
					Toast.makeText(LoginActivity.this, "用户身份认证失败，请检查网络是否通畅！", Toast.LENGTH_SHORT).show();
				} else if (result.code > 10 && result.code < 1000) {
					Toast.makeText(LoginActivity.this, result.message, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LoginActivity.this, "密码错误，用户身份认证失败！", Toast.LENGTH_SHORT).show();
				}
			}
		}, false);
		// The string passed here is the progress text shown while the request runs.
		this.loginRequest.openPost(url, requestBody, 0, "正在验证身份...");

		// 隐藏输入法
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden after the request is sent, using the window token of the focused
		// view.
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// The second back press exits the whole application through BaseApplication, not just
			// this screen.
			if (this.exitPending) {
				BaseApplication.getInstance().exit();
				return true;
			}

			Toast.makeText(this, "再按一次退出程序.", Toast.LENGTH_SHORT).show();
			this.exitPending = true;

			return true;
		}

		// Any other key clears the pending flag, so back, another key, back shows the hint again;
		// time alone never clears the flag.
		this.exitPending = false;

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 密码强弱检查
	 * @param password
	 * @return	    强弱信息文本
	 */
	public String checkPasswordStrength(String password) {
		// The checks run in order and the first match wins. An empty string matches \d* and gives
		// weak. "abc!" first matches \D* (medium), "12!" matches [\d\W]* (medium), "ab12" matches
		// \w* (medium), and "a1!" only matches [\w\W]* (strong).
		if (password.matches("\\d*")) return "弱";//全为数字
		if (password.matches("[a-zA-Z]+")) return "弱";//全为字母，区分大小写，下同
		if (password.matches("\\W+$")) return "弱";//全为特殊字符
		if (password.matches("\\D*")) return "中";
		if (password.matches("[\\d\\W]*")) return "中";
		if (password.matches("\\w*")) return "中";
		if (password.matches("[\\w\\W]*")) return "强";
		return password;
	}

	/**
	 * 密码强弱检查
	 * @param password
	 */
	public final void logPasswordStrength(String password) {
		// Prints one message. It checks for all digits, then all ASCII letters, then the regex
		// below.
		if (password.matches("^\\d+$")) {
			System.out.println("数字弱");
			return;
		}

		if (password.matches("^[a-zA-Z]+$")) {
			System.out.println("字母弱");
			return;
		}

		// The regex is applied case-insensitively through the (?i) prefix and accepts only letters
		// and digits. For example, "ab12" matches the second branch, while "ab!" fails every
		// branch and reaches the last message.
		String regex = "^((\\d+[\\da-z]*[a-z]+)|([a-z]+[\\da-z]*\\d+)|([a-z]+[\\da-z]*[a-z]*)|(\\d+[\\da-z]*\\d*))$";
		if (password.matches("(?i)" + regex)) {
			System.out.println("密码强");
			return;
		}

		System.out.println("你不按套路出牌啊。你滴承诺尼，你滴担架尼？");
	}

	public void initPrivacy() {
		// Character offsets: 0–4 covers the first four characters, " | " takes offsets 4–7, and
		// 7–11 covers the last four, so changing the text means changing both span ranges.
		SpannableStringBuilder spanStrBuilder = new SpannableStringBuilder("服务协议 | 隐私政策");

		// The span on offsets 7–11 opens the privacy page; updateDrawState turns off the default
		// link underline.
		spanStrBuilder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(LoginActivity.this, BaseWebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "隐私政策");
				bundle.putString("url", "https://learning.example/html/app/privacy.html");
				intent.putExtras(bundle);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}
		},7,11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The span on offsets 0–4 opens the user agreement page in the same web view activity.
		spanStrBuilder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(LoginActivity.this, BaseWebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "用户协议");
				bundle.putString("url", "https://learning.example/html/app/users.html");
				intent.putExtras(bundle);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}
		},0,4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView person_privacy = (TextView) findViewById(R.id.person_privacy);
		person_privacy.setText(spanStrBuilder);
		// Without LinkMovementMethod the TextView does not pass taps to its ClickableSpans.
		person_privacy.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
