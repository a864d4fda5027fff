/*
 * One learning activity with its tag tree, as built by LearningActivityAdapter._parse_data.
 */
package com.alvilix.learning;

import java.util.List;

public class LearningActivityEntity
{
	public int aid;
	public String aname;
	public String aimage;
	public int tid;
	
	public List<LearningTagEntity> tagitems;
}
