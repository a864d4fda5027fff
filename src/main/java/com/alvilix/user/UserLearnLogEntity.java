package com.alvilix.user;

/**
 * Row of LearningLog. sid stays null until read from the database, and btime and etime use
 * yyyy-MM-dd HH:mm:ss.
 */
public class UserLearnLogEntity {

	public String courseid="" ;//课程id
	public String stuid="";// 学生id
	public String cname="";// 课程名
	public int duration=0;// 学习时长
	public int ctype=0;// 课程类型 1 mp4
	public int status=0;// 记录状态
	public int style=0;// 记录类型
	public Integer sid;
	public String btime;// 开始时间
	public String etime;// 结束时间
}
