/*
 * Holds one questionnaire's id, name, status and style, with a copy constructor that copies each
 * field from another instance.
 */
package com.alvilix.group;

public class GroupQuestionnaireEntity {

	public int     eid;
	public String  name;
	public int     status;
	public int     style;
	
	public GroupQuestionnaireEntity() {}
	
	public GroupQuestionnaireEntity(GroupQuestionnaireEntity entity) {
		eid = entity.eid;
		name = entity.name;
		status = entity.status;
		style = entity.style;
	}
}
