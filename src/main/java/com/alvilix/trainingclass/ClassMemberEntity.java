/*
 * Plain data holder for one class member, filled field by field from the member JSON.
 */
package com.alvilix.trainingclass;

public class ClassMemberEntity {
	
	public int trid;
	public String stuid;
	public String sex;
	public String idnum;
	public String name;
	public String company;
	public String department;
	public String position;
	public String mphone;
	public String ophone;

}
