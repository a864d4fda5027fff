/*
 * Plain holder for one examination paper as read by ExaminationPaperAdapter; type holds one of the
 * EXAMINATION_TYPE values, and only QUESTIONNAIRE changes how the adapter labels a row.
 */
package com.alvilix.examination;

public class ExaminationPaperEntity {

	public static final int EXAMINATION_TYPE_UNKNOWN = 0;
	public static final int EXAMINATION_TYPE_EXAMINATION = 1;
	public static final int EXAMINATION_TYPE_TEST = 2;
	public static final int EXAMINATION_TYPE_WORK = 3;
	public static final int EXAMINATION_TYPE_QUESTIONNAIRE = 4;

	public int eid;
	public int mid;
	public String name;
	public String mname;
	public int type;
	public int style;
	public long ctime;
	public int qcount;
	public int tpoint;
	public int sstatus;

	public ExaminationPaperEntity() {
	}
	
	/**
	 * Copies every field; name and mname are shared by reference.
	 */
	public ExaminationPaperEntity(ExaminationPaperEntity entity) {
		this.eid = entity.eid;
		this.mid = entity.mid;
		this.name = entity.name;
		this.mname = entity.mname;
		this.ctime = entity.ctime;
		this.type = entity.type;
		this.style = entity.style;
		this.sstatus = entity.sstatus;
		this.qcount = entity.qcount;
		this.tpoint = entity.tpoint;
	}
}
