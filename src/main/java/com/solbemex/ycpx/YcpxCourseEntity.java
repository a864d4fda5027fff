package com.solbemex.ycpx;

import java.io.Serializable;

/**
 * A course of a training class, as the course detail screen takes it (extra "course_entity").
 * Only the fields PlayerHelper fills so far; the training screens add the rest.
 */
public class YcpxCourseEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	public String classid;
	public String lessonid;
	public String lessonname;
}
