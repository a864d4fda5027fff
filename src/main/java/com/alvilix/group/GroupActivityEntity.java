/*
 * Plain record for one group or activity row, filled by the adapter's JSON parser or Gson cache
 * and passed field by field into the detail screen's extras.
 */
package com.alvilix.group;

public class GroupActivityEntity{
	
	public int aid;
	public int tid;
	public String name;
	public String image;
	public String vcode;
	public int type;
	public String description;
	public int isbind;
	public String iurl;
	public String durl;
	public int roomid; 
	public int stucount;  // 成员数
	public int ccount;    // 课件
	
	public GroupActivityEntity(){ }
	
	// 复制构造
	public GroupActivityEntity(GroupActivityEntity other){
		// Copies every field, so callers of findItem can't change the adapter's rows.
		aid = other.aid;
		tid = other.tid;
		name = other.name;
		image=other.image;
		vcode = other.vcode;
		type = other.type;
		description = other.description;
		isbind = other.isbind;
		iurl = other.iurl;
		durl = other.durl;		
		stucount=other.stucount;
		ccount=other.ccount;
		roomid = other.roomid;
	}
}
