/*
 * Drives the screen where a user binds this device with a name, an ID number and a phone number,
 * confirmed by an SMS code. A tap on the send button checks the inputs, posts an encrypted request
 * and starts a 60-second countdown. update_verify_code redraws that countdown each second through
 * countdownHandler and countdownRunnable. A tap on the bind button posts the code and, on success,
 * returns stuid, phone, idnum and uname to the caller through setResult before finishing. Both
 * requests share one ServiceRequestAsync, so each tap is refused while another request is still
 * running.
 */
package com.solbemex.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.chinapost.mobile.portal.app.pauth.PortalAuthManager;
import com.chinapost.mobile.portal.app.pauth.model.PortalScope;
import com.solbemex.common.BaseActivity;
import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.common.BaseWebViewActivity;
import com.solbemex.home.WelcomeActivity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;
import com.alvilix.common.utility.SoftKeyboardUtil;
import com.alvilix.mlearning.R;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "ShowToast", "CommitPrefEdits" })
public class LoginBindActivity extends BaseActivity implements View.OnClickListener
{
	// Request identifiers: REQUEST_VERIFY_CODE goes with the sendmsg post and REQUEST_BIND_PHONE
	// with the bind post.
	public final static int REQUEST_VERIFY_CODE = 1000;
	public final static int REQUEST_BIND_PHONE = 1001;

	public final static int TIMER_VERIFY_CODE = 2000;

	// Single request helper shared by the bind and send-code taps; its isRequesting check is what
	// keeps the two from overlapping.
	public ServiceRequestAsync serviceRequest = new ServiceRequestAsync(1);
	public boolean				verifySent = false;
	// countingDown and lastSendTime drive the countdown together: lastSendTime holds the
	// millisecond time of the last send, and resetting it to 0 lets a new send pass the 60-second
	// check at once.
	public boolean				countingDown = false;
	public long				lastSendTime = 0;
	// Read from the launching intent; when true, keys behave normally, otherwise back needs two
	// presses to exit the app.
	public boolean				returnable = false;
	// Set by the first back press and cleared by any other key, so only two back presses in a row
	// exit.
	public boolean		exitPending = false;
	// Change-phone page address from the app configuration; null hides that link.
	public String				fixPhoneUrl = null;
	public Button				bindButton;
	public Button				sendVerifyButton;

	// Builds the JSON body for the bind call from the user's inputs plus fixed app fields and the
	// device's OS release, brand and model read from android.os.Build. It returns an empty string
	// if building fails.
	public String build_param_request_bind (String name, String sfzh, String phone, String imei, String code)
	{
		JSONObject result = new JSONObject();
		try
		{
			result.put("imei", imei);
			result.put("code", code);
			result.put("phone", phone);
			result.put("uname", name);
			result.put("idnum", sfzh);

			result.put("appid", 4);
			result.put("appver", "3.2.2166");
			result.put("devicetype", 1);
			result.put("devicever", android.os.Build.VERSION.RELEASE);
			result.put("devicemf", android.os.Build.BRAND);
			result.put("devicename", android.os.Build.MODEL);
			result.put("devicemisc", "");
			return result.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";

	}

	// Builds the JSON body for the sendmsg call: the same identity fields as the bind body without
	// the code, plus the SMS type from BaseConstant; empty string on failure.
	public String build_param_request_verify (String name, String sfzh, String phone, String imei)
	{
		JSONObject result = new JSONObject();
		try
		{
			result.put("imei", imei);
			result.put("phone", phone);
			result.put("uname", name);
			result.put("idnum", sfzh);

			result.put("appid", 4);
			result.put("type", BaseConstant.SMS_TYPE);
			return result.toString();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return "";
	}

	// Runs update_verify_code, which reposts this runnable one second later while the countdown
	// lasts; that repost is what makes the once-a-second tick.
	public Runnable	countdownRunnable	= new Runnable()
									{

										@Override
										public void run()
										{
											LoginBindActivity.this.update_verify_code();
										}
									};
	// Used only to post and remove countdownRunnable; it handles no messages of its own.
	@SuppressLint("HandlerLeak")
	public Handler		countdownHandler	= new Handler()
									{
										@Override
										public void handleMessage(android.os.Message msg)
										{
											switch (msg.what)
											{
												default:
													break;
											}
											super.handleMessage(msg);
										}
									};

	// Both links live in one TextView. The span offsets are tied to the exact characters of privacyText.
	public void initPrivacy ()
	{
		String privacyText = "服务协议 | 隐私政策";
		SpannableStringBuilder builder = new SpannableStringBuilder(privacyText);
		// 协议1的点击事件
		ClickableSpan item1 = new ClickableSpan()
		{
			@Override
			public void onClick (View widget)
			{
				Intent intent = new Intent(LoginBindActivity.this, BaseWebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "隐私政策");
				bundle.putString("url", "https://training.example/html/app/privacy.html");
				intent.putExtras(bundle);
				startActivity(intent);
			}

			@Override
			public void updateDrawState (TextPaint ds)
			{
				// Drops the default underline while keeping the span clickable.
				ds.setUnderlineText(false);
			}
		};
		// Offsets 7 to 11 cover the last four characters of privacyText, so this span, which opens
		// the privacy page, sits on the right-hand label; item2 below covers 0 to 4, the left-hand
		// label.
		builder.setSpan(item1, 7, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// 协议2点击事件
		ClickableSpan item2 = new ClickableSpan()
		{
			@Override
			public void onClick (View widget)
			{
				Intent intent = new Intent(LoginBindActivity.this, BaseWebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "用户协议");
				bundle.putString("url", "https://training.example/html/app/users.html");
				intent.putExtras(bundle);
				startActivity(intent);
			}

			@Override
			public void updateDrawState (TextPaint ds)
			{
				ds.setUnderlineText(false);
			}
		};
		builder.setSpan(item2, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView privacyView = (TextView) this.findViewById(R.id.person_privacy);
		privacyView.setText(builder);
		// Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpans.
		privacyView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onClick (View v)
	{
		switch (v.getId())
		{
			case R.id.login_bind:
			{
				// Refuses while any request, bind or send-code, is still running on the shared
				// helper.
				if (serviceRequest.isRequesting())
				{
					Toast.makeText(LoginBindActivity.this, R.string.login_error_requesting, Toast.LENGTH_SHORT).show();
					break;
				}
				String name = ((EditText) this.findViewById(R.id.login_input_name)).getText().toString();
				String sfz = ((EditText) this.findViewById(R.id.login_input_id)).getText().toString();
				String phone = ((EditText) this.findViewById(R.id.login_input_phone)).getText().toString();
				String code = ((EditText) this.findViewById(R.id.login_input_verify)).getText().toString();
				// verify_input has already shown a toast for the first empty field; the soft
				// keyboard is hidden and nothing is sent.
				if (!verify_input(name, sfz, phone, code))
				{
					SoftKeyboardUtil.hideSoftKeyboard(this);
					break;
				}

				// The JSON body is encrypted by ServiceRequestHelper and sent as the single form
				// field param to URL_LOGIN plus bind.
				String param = ServiceRequestHelper.encryptParam(build_param_request_bind(name, sfz,
						phone, BaseApplication.getInstance().getDeviceId_2(), code), 1, 1);

				FormBody requestBody = new FormBody.Builder().add("param", param).build();
				String url = BaseConstant.URL_LOGIN + "bind";

				serviceRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener()
				{
					@Override
					public void onCompletion (int what, int status, ServiceRequestResult result, String responseText)
					{
						// This listener acts only on a zero result code. The reply must hold an
						// item object with stuid and uname; otherwise the catch shows a
						// parse-error toast and the screen stays open.
						if (result.code == 0)
						{
							try
							{
								JSONObject json = new JSONObject(responseText);
								json = json.getJSONObject("item");
								String stuid = json.getString("stuid");
								String uname = json.getString("uname");
								Intent intent = new Intent();
								intent.putExtra("stuid", stuid);
								// phone and idnum come from the typed inputs, while stuid and
								// uname come from the server reply.
								intent.putExtra("phone", phone);
								intent.putExtra("idnum", sfz);
								intent.putExtra("uname", uname);
								LoginBindActivity.this.setResult(Activity.RESULT_OK, intent);
								LoginBindActivity.this.finish();
							}
							catch (Exception e)
							{
								Toast.makeText(LoginBindActivity.this, "设备绑定数据解析错误！", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					}
				}, true);
				serviceRequest.openPost(url, requestBody, REQUEST_BIND_PHONE);

				break;
			}
			case R.id.login_send_verify:
			{
				if (serviceRequest.isRequesting())
				{
					Toast.makeText(LoginBindActivity.this, R.string.login_error_requesting, Toast.LENGTH_SHORT).show();
					break;
				}
				// Allows one send per 60 seconds, measured from lastSendTime; for example, a tap
				// 45,000 ms after a send is refused.
				if (System.currentTimeMillis() - lastSendTime < 60 * 1000)
				{
					Toast.makeText(LoginBindActivity.this, R.string.login_error_request_quickly, Toast.LENGTH_SHORT).show();
					break;
				}
				// here to check the input string
				String user = ((EditText) findViewById(R.id.login_input_name)).getText().toString();
				String id = ((EditText) findViewById(R.id.login_input_id)).getText().toString();
				String phone = ((EditText) findViewById(R.id.login_input_phone)).getText().toString();
				// A non-empty fourth argument makes verify_input check only the name, ID number
				// and phone, since no code exists yet.
				if (!verify_input(user, id, phone, "reserve"))
				{
					break;
				}

				String param = ServiceRequestHelper.encryptParam(
						build_param_request_verify(user, id, phone, BaseApplication.getInstance().getDeviceId_2()), 1, 1);

				FormBody requestBody = new FormBody.Builder().add("param", param).build();
				String url = BaseConstant.URL_LOGIN + "sendmsg";

				serviceRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener()
				{
					@Override
					public void onCompletion (int what, int status, ServiceRequestResult result, String responseText)
					{
						if (result.code == 0)
						{
							// On success only verifySent is set; the countdown already started
							// below keeps running.
							verifySent = true;
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(LoginBindActivity.this);
							builder.setTitle("提示");
							builder.setMessage(result.message);
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
							{
								public void onClick (DialogInterface dialog, int whichButton)
								{
								}
							});
							Dialog dialog = builder.create();
							dialog.setCancelable(true);
							dialog.show();

							// After a failure the countdown is cancelled and lastSendTime is reset
							// to 0, so the throttle check passes and the user can send again at
							// once.
							countingDown = false;
							lastSendTime = 0;
						}
						update_verify_code();
					}
				}, false);
				serviceRequest.openPost(url, requestBody, REQUEST_VERIFY_CODE);

				// The countdown starts as soon as the post is issued, before any reply, so
				// repeated taps are blocked while the request runs.
				countingDown = true;
				lastSendTime = System.currentTimeMillis();
				update_verify_code();

				break;
			}

			case R.id.login_fix_phone:
			{
				// fixPhoneUrl is null only when the configuration lacked it, and in that case
				// onCreate also hid this view.
				if (fixPhoneUrl == null)
				{
					break;
				}
				Intent intent = new Intent(this, BaseWebViewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "修改手机号");
				bundle.putString("url", fixPhoneUrl);
				intent.putExtras(bundle);
				startActivity(intent);

				break;
			}
			
			case R.id.person_ywx_login:
			{
				try
				{
					// Generates a user-scope auth code, stores it in the static
					// WelcomeActivity.authCode, and starts the portal auth flow with it.
					PortalAuthManager mPortalAuthManager = PortalAuthManager.INSTANCE;
					WelcomeActivity.authCode =  mPortalAuthManager.generatePAuthCode(PortalScope.USER);
					mPortalAuthManager.startPortalAuthCode(WelcomeActivity.authCode);				
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// A NameNotFoundException is only printed, and the tap then has no further
					// effect.
					e.printStackTrace();
				}
				
				break;
			}
			
		}

	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_bind);
		BaseApplication pApp = (BaseApplication) this.getApplication();
		Bundle bundle = this.getIntent().getExtras();
		// The launching intent must carry extras; returnable is false when the key is absent.
		returnable = bundle.getBoolean("returnable", false);
		if (returnable)
		{
			this.findViewById(com.alvilix.common.R.id.common_button_back).setOnClickListener(new android.view.View.OnClickListener()
			{
				@Override
				public void onClick (View v)
				{
					LoginBindActivity.this.finish();
				}
			});
		}

		bindButton = (Button) this.findViewById(R.id.login_bind);
		sendVerifyButton = (Button) this.findViewById(R.id.login_send_verify);
		bindButton.setOnClickListener(this);
		sendVerifyButton.setOnClickListener(this);
		this.findViewById(R.id.person_ywx_login).setVisibility(View.VISIBLE);
		this.findViewById(R.id.person_ywx_login).setOnClickListener(this);
		this.findViewById(R.id.person_ywx_login).setOnClickListener(this);

		// optString with a null fallback yields null only when the key is missing, and that hides
		// the change-phone link.
		fixPhoneUrl = pApp.jsonConfiguration.optString("url_change_phone", null);
		if (fixPhoneUrl == null)
		{
			this.findViewById(R.id.login_fix_phone).setVisibility(View.GONE);
		}
		else
		{
			this.findViewById(R.id.login_fix_phone).setOnClickListener(this);
		}

		((TextView) this.findViewById(R.id.login_tips)).setText(BaseConstant.SMS_TIPS);

		// Debug builds prefill sample name, ID and phone so the send-code step passes validation
		// without typing; the code field is cleared.
		if (pApp.isDebugVersion())
		{
			((EditText) this.findViewById(R.id.login_input_name)).setText("测试人员");
			((EditText) this.findViewById(R.id.login_input_id)).setText("110101199001011234");
			((EditText) this.findViewById(R.id.login_input_phone)).setText("13000000000");
			((EditText) this.findViewById(R.id.login_input_verify)).setText("");
		}
		
		// The two agreement links are set up last, once the layout exists.
		initPrivacy();
		
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		// When returnable is true, every key keeps its default handling, including back finishing
		// the activity.
		if (returnable)
		{
			return super.onKeyDown(keyCode, event);
		}

		if ((keyCode == KeyEvent.KEYCODE_BACK))
		{
			// A second back press in a row exits through BaseApplication.exit, while the first
			// only warns with a toast; the press is consumed either way.
			if (exitPending)
			{
				BaseApplication.getInstance().exit();
			}
			else
			{
				Toast.makeText(this, "再按一次退出程序.", Toast.LENGTH_SHORT).show();
				exitPending = true;
			}
			return true;
		}
		else
		{
			// Any other key breaks the back-press sequence.
			exitPending = false;
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onStop ()
	{
		// Frees the shared request helper each time the activity stops, before the superclass stop
		// runs.
		serviceRequest.free();
		super.onStop();
	}

	// Redraws the send button from countingDown and lastSendTime and reschedules itself each
	// second until 60 seconds have passed, then restores the button. Example: 12,400 ms after a
	// send, 12,400 / 1000 is 12 in integer division, so the button reads 48 with the seconds
	// suffix and stays disabled.
	public void update_verify_code ()
	{
		if (countingDown)
		{
			if ((System.currentTimeMillis() - lastSendTime) > 60 * 1000)
			{
				sendVerifyButton.setText("获取验证码");
				sendVerifyButton.setEnabled(true);
				countingDown = false;
				countdownHandler.removeCallbacks(countdownRunnable);
			}
			else
			{
				sendVerifyButton.setEnabled(false);
				sendVerifyButton.setText(String.valueOf(60 - (System.currentTimeMillis() - lastSendTime) / 1000) + "秒");
				countdownHandler.postDelayed(countdownRunnable, 1000);
			}
		}
		else
		{
			// When no countdown is running, the button is restored and any queued tick is dropped.
			sendVerifyButton.setText("获取验证码");
			sendVerifyButton.setEnabled(true);
			countdownHandler.removeCallbacks(countdownRunnable);
		}

	}

	// Checks the four fields in order and shows a toast for the first empty one only; it returns
	// true only when none is empty. Only emptiness is tested, not format or length.
	public boolean verify_input (String user, String id, String phone, String verify)
	{
		// verify user name
		if ("".equals(user))
		{
			Toast.makeText(this, R.string.login_error_user, Toast.LENGTH_SHORT).show();
		}
		else if ("".equals(id))
		{
			Toast.makeText(this, R.string.login_error_id, Toast.LENGTH_SHORT).show();
		}
		else if ("".equals(phone))
		{
			Toast.makeText(this, R.string.login_error_phone, Toast.LENGTH_SHORT).show();
		}
		else if ("".equals(verify))
		{
			Toast.makeText(this, R.string.login_error_verify, Toast.LENGTH_SHORT).show();
		}
		else
		{
			return true;
		}

		return false;
	}

}
