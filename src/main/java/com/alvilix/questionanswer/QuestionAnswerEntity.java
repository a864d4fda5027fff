/*
 * Plain holder for one question, filled by setters or by Gson from the server's JSON or from a
 * cache file. Because Gson maps JSON keys to these field names, renaming or retyping a field
 * changes what the server data and older cache files load into. Unset int fields read 0 and unset
 * Strings read null.
 */
package com.alvilix.questionanswer;

/**
 * One question of the Q&A server. The field names are the server's JSON keys: the cache files are
 * this object written with Gson and read back by QuestionAnswerHelper.parse_string.
 */
public class QuestionAnswerEntity {
	private int qid;
	private String qtitle;
	private String qinfo;
	private String ouid;
	private String uname;
	private String ctime;
	private String etime;
	/**
	 * Some counts are Strings and others ints; the declared type decides how Gson reads and writes
	 * each value, so changing a type changes the cache file format.
	 */
	private String thankcount;
	private String acount;
	private int patcount;
	private int accesscount;
	private int isclosed;
	private String rimghead;

	public int getQid() { return qid; }
	public void setQid(int qid) { this.qid = qid; }
	public String getQtitle() { return qtitle; }
	public void setQtitle(String qtitle) { this.qtitle = qtitle; }
	public String getQinfo() { return qinfo; }
	public void setQinfo(String qinfo) { this.qinfo = qinfo; }
	public String getOuid() { return ouid; }
	public void setOuid(String ouid) { this.ouid = ouid; }
	public String getUname() { return uname; }
	public void setUname(String uname) { this.uname = uname; }
	public String getCtime() { return ctime; }
	public void setCtime(String ctime) { this.ctime = ctime; }
	public void setEtime(String etime) { this.etime = etime; }
	public void setThankcount(String thankcount) { this.thankcount = thankcount; }
	public String getAcount() { return acount; }
	public void setAcount(String acount) { this.acount = acount; }
	public void setPatcount(int patcount) { this.patcount = patcount; }
	public void setAccesscount(int accesscount) { this.accesscount = accesscount; }
	public void setIsclosed(int isclosed) { this.isclosed = isclosed; }
	public void setRimghead(String rimghead) { this.rimghead = rimghead; }
}
