/*
 * Application subclass holding one static instance and a private "login" SharedPreferences file
 * for login details and a sign-in time, plus in-memory course, tag and activity lists shared
 * across screens. init() must run first: it sets the static instance and opens the preferences.
 * Until then getAppContext() returns null, every preference getter returns its default and the
 * setters do nothing. getLoginParams() turns the stored uid, device and key into the common
 * query-string suffix for server calls.
 */
package com.alvilix.global;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.alvilix.group.GroupActivityEntity;
import com.alvilix.learning.LearningActivityEntity;
import com.alvilix.learning.LearningCourseEntity;
import com.alvilix.learning.LearningTagEntity;

import java.util.List;

/**
 * Global context
 * */
public class AppContext extends Application{

	/**
	 * Set only by init(); nothing else in this class assigns it.
	 */
	private static AppContext context;
	SharedPreferences logonPreferences;

	/**
	 * Plain in-memory lists with no persistence; they stay null until their setter runs and are
	 * lost when the process ends.
	 */
	private List<LearningTagEntity> tagMenu_list;
	private List<GroupActivityEntity> activityMenu_list;
	private List<LearningActivityEntity> groupmenu_list;
	private List<LearningCourseEntity> learn_list;

	/**
	 * 设置全局资源(在初始调用)
	 */
	public void init() {
		context = this; //获取当前context对象

		 //全局参数存储首选项
		 logonPreferences = getSharedPreferences("login",Context.MODE_PRIVATE);

	}

	/*
	 * 获取获取Application Context
	 */
	public static AppContext getAppContext() {
		return context;
	}

	/**
	 * 存储登录信息
	 * */
	public void setLoginInfo(int uid, String stuid, String idnum, String uname,
			String device, String sKey) {
		// All six keys go into one commit(), which writes synchronously; the whole write is
		// skipped when init() has not run.
		if (logonPreferences != null) {
			SharedPreferences.Editor edit = logonPreferences.edit();
			edit.putInt("login_uid", uid);
			edit.putString("login_stuid", stuid);
			edit.putString("login_idnum", idnum);
			edit.putString("login_name", uname);
			edit.putString("login_device", device);
			edit.putString("login_key", sKey);
			edit.commit();

		}
	}

	/**
	 * 读出登录对应的参数
	 * */
	public int getLoginUid(int default_value) {

		if (logonPreferences != null) {
			return logonPreferences.getInt("login_uid", default_value);
		}

		return default_value;
	}

	/**
	 * 读出登录对应的参数
	 * */
	public String getLoginStuid(String default_value) {
			if (logonPreferences != null) {
			return logonPreferences.getString("login_stuid", default_value);
		}

		return default_value;
	}
	/**
	 * 返回登陆姓名
	 * */
	public String getLoginName(String default_value){
				if (logonPreferences != null) {
			return logonPreferences.getString("login_name", default_value);
		}

		return default_value;
	}
	/**
	 * 返回登陆身份证号码
	 * */
	public String getLoginIdnum(String default_value) {
				if (logonPreferences != null) {
			return logonPreferences.getString("login_idnum", default_value);
		}

		return default_value;
	}
	/**
	 * 获取登陆参数拼凑
	 * */
	public String getLoginParams() {

		if (logonPreferences == null)
			return "";

		// A missing or negative uid means no login and gives an empty suffix. Example: uid 12,
		// device "abc" and key "k" give "&dt=0&sid=12&did=abc&key=k".
		int uid = logonPreferences.getInt("login_uid", -1);
		if (uid < 0)
			return "";

		String deviceid = logonPreferences.getString("login_device", "");
		// A missing key falls back to the text "-1", while a missing device becomes empty.
		String skey = logonPreferences.getString("login_key", "-1");

		return String.format("&dt=0&sid=%d&did=%s&key=%s",
				uid, deviceid, skey);
	}

	/**
	 * 时间签到时间存储
	 * */
	public void setSignTime(long time) {
		if (logonPreferences != null) {
			SharedPreferences.Editor edit = logonPreferences.edit();
			edit.putLong("sign_time", time);
			edit.commit();

		}
	}

	/**
	 * 获取时间签到时间
	 * */
	public long getSignTime() {
		// Returns 0 both when no time was stored and when init() has not run.
		if (logonPreferences != null)
			return logonPreferences.getLong("sign_time", 0);
		return 0;
	}

	/**
	 * 获取学习课程分类全局变量
	 * */
	public List<LearningTagEntity> getTagMenu_list() {
		return tagMenu_list;
	}

	/**
	 * 设置学习课程分类全局变量
	 * */
	public void setTagMenu_list(List<LearningTagEntity> tagMenu_list) {
		this.tagMenu_list = tagMenu_list;
	}

	public List<GroupActivityEntity> getActivityMenu_list() {
		return activityMenu_list;
	}

	public void setActivityMenu_list(
			List<GroupActivityEntity> activityMenu_list) {
		this.activityMenu_list = activityMenu_list;
	}

	/**
	 * 获取研修活动
	 * */
	public List<LearningActivityEntity> getGroupmenu_list() {
		return groupmenu_list;
	}

	/**
	 * 设置研修活动
	 * */
	public void setGroupmenu_list(List<LearningActivityEntity> groupmenu_list) {
		this.groupmenu_list = groupmenu_list;
	}

	public List<LearningCourseEntity> getLearn_list() {
		return learn_list;
	}

	public void setLearn_list(List<LearningCourseEntity> learn_list) {
		this.learn_list = learn_list;
	}

}
