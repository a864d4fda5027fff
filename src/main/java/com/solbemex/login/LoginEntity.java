/*
 * Holds one logged-in user's session: identity, tokens with expiry dates, branch and system
 * addresses, and the clock skew measured at login. CreateFromJson builds an entity from a server
 * login reply and also copies every reply key into BaseApplication.mapParameters. savePreferences
 * and loadPreferences round-trip only authtype, stuid, uname, phone, token and psncode, so the
 * other fields keep their defaults after a restore. The token checks subtract the
 * server-minus-device time difference captured by CreateFromJson, and replaceUrl fills URL
 * templates from the stored identity fields.
 */
package com.solbemex.login;

import android.content.SharedPreferences;

import com.solbemex.common.BaseApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LoginEntity
{
	/**
	 * Values for authtype; AUTH_TYPE_CPOC is used whenever JSON or preferences supply none.
	 */
	public final static int	AUTH_TYPE_CPOC	= 1;
	public final static int	AUTH_TYPE_TVBOX		= 2;
	public int		authtype	= AUTH_TYPE_CPOC;		// 登录类型
	public String	stuid		= "";					// 学生ID 参数
	public String	idnum		= "";					// 身份证号
	public String	uname		= "";					// 用户名
	public String	phone		= "";					// 手机号
	public String	psncode		= "";					// 员工编号
	public String	token		= "";					// 授权Token
	/**
	 * The Date fields default to the construction time; with such an expiry checkAppToken returns
	 * false for any threshold of zero or more.
	 */
	public Date		token_expire		= new Date();		// Token过期时间
	public String	uaa_token	= "";
	public Date		uaa_token_expire	= new Date();		// Token过期时间
	public String	fenyuan		= "";					// 分院编号
	public String	fenyuanurl	= "";					// 分院链接地址
	public String	fenyuanserver	= "";				// 分院接口地址
	public String	xtid		= "";					// 系统ID
	public String	xturl		= "";					// 系统地址
	public String	xtinterface	= "";				// 系统接口地址
	public String	xthome		= "";				// 系统主页地址
	public String	xthomedebug	= "";			// 系统主页地址(测试环境)
	public String	gwid		= "";					// 岗位ID
	public String	zyid		= "";					// 专业ID
	public String	rylb		= "";					// 人员类别
	public String	right		= "";					// 权限标识
	public Date 	system_time	= new Date();	// 系统时间
	public Date 	server_time	= new Date();	// 服务器时间
	public boolean	islogin		= false;				// 已经登陆 
	public Map<String, String> extraParams = new HashMap<String, String>();

	public boolean loadPreferences (SharedPreferences sharedPref)
	{
		this.authtype = sharedPref.getInt("login_authtype", AUTH_TYPE_CPOC);
		this.stuid = sharedPref.getString("login_stuid", "");
		this.uname = sharedPref.getString("login_uname", "");
		this.phone = sharedPref.getString("login_phone", "");
		this.token = sharedPref.getString("login_token", "");
		this.psncode = sharedPref.getString("login_psncode", "");
		return true;
	}

	public boolean savePreferences (SharedPreferences sharedPref)
	{
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("login_authtype", authtype);
		editor.putString("login_stuid", stuid);
		editor.putString("login_uname", uname);
		editor.putString("login_phone", phone);
		editor.putString("login_token", token);
		editor.putString("login_psncode", psncode);
		// commit writes synchronously, but its result is ignored and the method returns true in
		// every case.
		editor.commit();
		return true;
	}

	public LoginEntity ()
	{
	}

	/**
	 * Copies field by field; the Date objects and the extraParams map are shared with the source,
	 * not duplicated, so setTime on one entity's date changes the other's.
	 */
	public LoginEntity(LoginEntity entity)
	{
		this.authtype = entity.authtype;
		this.stuid = entity.stuid;
		this.idnum = entity.idnum;
		this.uname = entity.uname;
		this.phone = entity.phone;
		this.psncode = entity.psncode;
		this.token = entity.token;
		this.token_expire = entity.token_expire;
		this.uaa_token = entity.uaa_token;
		this.uaa_token_expire = entity.uaa_token_expire;
		this.fenyuan = entity.fenyuan;
		this.fenyuanurl = entity.fenyuanurl;
		this.fenyuanserver = entity.fenyuanserver;
		this.xtid = entity.xtid;
		this.xturl = entity.xturl;
		this.xtinterface = entity.xtinterface;
		this.xthome = entity.xthome;
		this.xthomedebug = entity.xthomedebug;
		this.gwid = entity.gwid;
		this.zyid = entity.zyid;
		this.rylb = entity.rylb;
		this.right = entity.right;
		this.islogin = entity.islogin;
		this.extraParams = entity.extraParams;
		this.system_time = entity.system_time;
		this.server_time = entity.server_time;
	}

	public void syncParameters ()
	{
	}

	public static LoginEntity CreateFromJson (JSONObject json)
	{
		LoginEntity item = new LoginEntity();
		try
		{
			item.authtype = json.optInt("authtype", AUTH_TYPE_CPOC);
			item.stuid = json.optString("stuid", "");
			// The reply's name key is stuname, stored as uname.
			item.uname = json.optString("stuname", "");
			item.idnum = json.optString("idnum", "");
			item.phone = json.optString("phone", "");

			item.token = json.optString("app_token", "");
			// Expiry arrives in seconds; when absent it defaults to now plus 8 days, 691,200
			// seconds, and is then multiplied by 1000 for the Date.
			long expire = json.optLong("app_token_expire", System.currentTimeMillis() / 1000 + 3600 * 24 * 8); // 如果未配置过期时间，默认未来8天
			item.token_expire.setTime(expire * 1000L); // 传过来的是秒

			item.uaa_token = json.optString("uaa_token", "");
			expire = json.optLong("uaa_token_expire", System.currentTimeMillis() / 1000 + 3600 * 24 * 8); // 如果未配置过期时间，默认未来8天
			item.uaa_token_expire.setTime(expire * 1000L); // 传过来的是秒

			item.xtid = json.optString("xtid", "");
			item.xturl = json.optString("xturl", "");
			item.xtinterface = json.optString("xtinterface", "");

			item.xthome = json.optString("xthome", "home_new");
			item.xthomedebug = json.optString("xthomedebug", "debug_new");

			item.psncode = json.optString("psncode", "");
			item.fenyuan = json.optString("fenyuan", "");
			item.fenyuanurl = json.optString("fenyuanurl", "");
			item.gwid = json.optString("gwid", "");
			item.zyid = json.optString("zyid", "");
			item.rylb = json.optString("rylb", "");
			item.right = json.optString("right", "");

			// Built by appending modapp/app.do?cmd= to fenyuanurl; an empty xtinterface falls back
			// to this value.
			item.fenyuanserver = item.fenyuanurl + "modapp/app.do?cmd=";
			if (item.xtinterface.isEmpty())
			{
				item.xtinterface = item.fenyuanserver;
			}
			// system_time is the device clock, and server_time is the reply's servertime in
			// seconds times 1000; their difference is the skew the token checks subtract, near
			// zero when servertime is missing.
			item.system_time.setTime(System.currentTimeMillis());
			long server_time = json.optLong("servertime", System.currentTimeMillis() / 1000);
			item.server_time.setTime(server_time * 1000);
			
			@SuppressWarnings("unchecked")
			Iterator<String> iter = json.keys();
			while (iter.hasNext())
			{
				String key = iter.next();
				String value = json.getString(key);
				BaseApplication.mapParameters.put(key, value);
			}

			return item;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure returns null rather than a partly filled entity.
			return null;
		}

	}

	public void setLogin (boolean login)
	{
		this.islogin = login;
	}

	// 是否检查应用TOKEN即将过期
	// 返回：true - 还有足够的时间 false - 即将过期
	public boolean checkAppToken (long threshold)
	{
		// Example: an expiry 10 minutes ahead of the device clock, with the server 2 minutes ahead
		// of the device, leaves 600,000 - 120,000 = 480,000 ms, so a threshold of 300,000 returns
		// true.
		if (this.token_expire.getTime() - System.currentTimeMillis() - (server_time.getTime() - system_time.getTime()) > threshold){
			// token过期时间线 超过当前系统时间 + 服务器和系统的时间差（服务器可能时间不准确）
			return true;
		}			
		
		return false;
	}

	// 是否检查UAA TOKEN即将过期
	// 返回：true - 还有足够的时间 false - 即将过期
	public boolean checkUaaToken (long threshold)
	{
		// Same skew-adjusted test as checkAppToken, applied to uaa_token_expire.
		if (this.uaa_token_expire.getTime() - System.currentTimeMillis() - (server_time.getTime() - system_time.getTime()) > threshold){
			return true;
		}	
		
		return false;
	}

	public boolean isLogin ()
	{
		return this.islogin;
	}

	public boolean isValid ()
	{
		// Validity depends only on stuid being non-empty; login state and token expiry are not
		// checked.
		if (stuid.isEmpty())
			return false;
		return true;
	}

	/**
	 * 替换URL中的动态参数
	 */
	public String replaceUrl (String url)
	{
		// Replaces every occurrence of the five placeholders; for example, stuid 42 turns {stuid}
		// in the url into 42. Other braces are left as they are, and a null url throws a
		// NullPointerException.
		return url.replace("{stuid}", stuid).replace("{psncode}", psncode).replace("{fenyuanurl}", fenyuanurl).replace("{gwid}", gwid).replace("{zyid}", zyid);
	}

}
