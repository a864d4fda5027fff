/*
 * Holds one group notice read from JSON, with a second constructor that copies all seven fields
 * from another instance.
 */
package com.alvilix.group;

public class GroupNotifyEntity {
	public int nid;
	public String title;
	public int tid;
	public String type;
	public long time;
	public int status;
	public String url;
	
	public GroupNotifyEntity() {
		
	}
	
	public GroupNotifyEntity(GroupNotifyEntity entity) {
		nid = entity.nid;
		title = entity.title;
		tid = entity.tid;
		type = entity.type;
		time = entity.time;
		status = entity.status;
		url = entity.url;
	}
}
