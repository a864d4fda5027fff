package com.alvilix.user;

/**
 * Field names match the keys kept in the "login" preferences.
 */
public class UserEntity {
	
	public int login_uid;//用户ID
	public String login_stuid;//登陆账号
	public String login_idnum;//用户名
	public String login_name;//真是姓名
	
}
