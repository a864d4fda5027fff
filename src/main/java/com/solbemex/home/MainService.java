/*
 * Runs gateway-token syncs in the background on start commands. A COMMAND_SYNC_SERVER intent can
 * ask for an immediate sync (execute) and for a one-shot alarm after period milliseconds. When the
 * alarm fires, it broadcasts to MainReceiver with execute true and the same period. sync_server
 * sends the request only when a user is logged in, a device id exists and the gateway token fails
 * the four-hour check.
 */
package com.solbemex.home;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.solbemex.common.BaseApplication;
import com.solbemex.common.BaseConstant;
import com.solbemex.login.LoginEntity;
import com.alvilix.common.rpc.ServiceRequestAsync;
import com.alvilix.common.rpc.ServiceRequestHelper;
import com.alvilix.common.rpc.ServiceRequestResult;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MainService extends Service {
	public static final int COMMAND_SYNC_SERVER = 1;
	
	/**
	 * Reused for every sync; sync_server's isRequesting check keeps at most one request in flight.
	 */
	public ServiceRequestAsync syncRequest = new ServiceRequestAsync(1);
	
	@Override
	public void onCreate() {
		super.onCreate();		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {				
		// 服务被系统重启时intent可能为null
		int command = intent == null ? -1 : intent.getIntExtra("command", -1);
		// Any other command, including the -1 used for a null intent or a missing extra, does
		// nothing and just returns the base result.
		if (command == COMMAND_SYNC_SERVER) {
			if (intent.getBooleanExtra("execute", false))
				sync_server();
			
			// 设置定时同步时钟
			int period = intent.getIntExtra("period", 0);
			// A period of 0, as sent by MainActivity.onStart, arms no alarm.
			if( 0 != period) {
				AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		        // The trigger time is on the elapsed-realtime clock, time since boot, to match
		        // ELAPSED_REALTIME_WAKEUP, which also wakes the device.
		        long triggerAtTime = SystemClock.elapsedRealtime() + period;
		        
		        Intent newIntent = new Intent(this, MainReceiver.class);
		        Bundle extras = new Bundle();
		        extras.putInt("command", COMMAND_SYNC_SERVER);
		        extras.putBoolean("execute", true);
		        extras.putInt("period", period);
		        newIntent.putExtras(extras);
		        // Intents that differ only in extras match the same PendingIntent for request code
		        // 0, so each new call replaces any alarm pending from an earlier call instead of
		        // adding another.
		        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, newIntent, PendingIntent.FLAG_IMMUTABLE);
				alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent); //设置闹钟  
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {		
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Builds a smaller sync payload than MainActivity's, with no version or device details; if a
	 * put throws, the empty param is returned.
	 */
	public String build_param_request_sync(String stuid, String app_token, String imei) {
		JSONObject jo = new JSONObject();
		String param = "";
		
		try {
			jo.put("app_token", app_token);
			jo.put("stuid", stuid);
			jo.put("imei", imei);
			jo.put("appid", 4);
			
			param = jo.toString();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return param;
	}
	
	/**
	 * Parses the same reply shape as MainActivity.parse_result_sync and stores the app and gateway
	 * tokens in BaseApplication; returns false without changes on any error.
	 */
	public boolean parse_result_sync(String result) {
		try {
			JSONObject jn = new JSONObject(result);
			
			JSONObject jo = jn.getJSONObject("item");		
			String app_token = jo.getString("app_token");
			long app_token_expire = jo.optLong("app_token_expire", System.currentTimeMillis() / 1000);
			String uaa_token = jo.optString("uaa_token", "");
			long uaa_token_expire = jo.optLong("uaa_token_expire", System.currentTimeMillis() / 1000);
			long now = jo.optLong("servertime", System.currentTimeMillis() / 1000);
			
			BaseApplication application = BaseApplication.getInstance();
			application.setLoginToken(app_token, app_token_expire, now);
			application.setGatewayToken(uaa_token, uaa_token_expire);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return false;
		}	
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	public void sync_server() {
		if( syncRequest.isRequesting() )
			return;
		
		BaseApplication application = BaseApplication.getInstance();
		LoginEntity loginEntity = application.getLoginEntity();
		if (!loginEntity.isLogin()) // 没有登陆,就返回
			return;
		
		if( application.getDeviceId_2().isEmpty()) // 设备ID为空, 就返回
			return;
		
		// Passing means the gateway token is still valid for the next four hours (14,400,000 ms),
		// so no request is sent.
		if( loginEntity.checkUaaToken(4 * 3600 * 1000)  ) // uaa_token检查通过(4h), 就返回
			return;
		
		String url = BaseConstant.URL_LOGIN + "sync";
		
		String plain = build_param_request_sync(loginEntity.stuid, loginEntity.token, application.getDeviceId_2());
		String param = ServiceRequestHelper.encryptParam(plain, 1, 1);
		FormBody body = new FormBody.Builder().add("param", param).build();
		
		syncRequest.setRequestListener(this, new ServiceRequestAsync.OnServiceRequestListener() {
			public void onCompletion(final int what, final int status, final ServiceRequestResult result, final String response) {
				if( result.code == 0)
					parse_result_sync(response);
			}
		}, true);
		syncRequest.openPost(url, body, 0, null);
	}
}
