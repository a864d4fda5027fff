/*
 * Holds one course, filled from the server's JSON and stored through Gson in the local cache file.
 */
package com.alvilix.learning;

public class LearningCourseEntity {
	public String cid;
	public String name;
	public String desc;
	public String type;
	public String imgurl;
	public String path;
	public String label;
	public int dcount;
	public int cmtcount;
	public int lovecount;
	public int duration;
	public int tid;
	public int created=0;
}
