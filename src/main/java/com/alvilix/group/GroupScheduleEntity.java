/*
 * Holds one schedule entry: begintime in epoch milliseconds, duration in minutes, plus display
 * texts. The copy constructor copies each field from another instance.
 */
package com.alvilix.group;

public class GroupScheduleEntity {

	public int     sid;
	public long    begintime;
	public int     duration;
	public String  subject;
	public String  teacher;
	public String  location;
	
	public GroupScheduleEntity() {}
	
	public GroupScheduleEntity(GroupScheduleEntity entity) {
		sid = entity.sid;
		begintime = entity.begintime;
		duration = entity.duration;
		subject = entity.subject;
		teacher = entity.teacher;
		location = entity.location;
	}
}
