/*
 * Plain holder for one answer: each setter stores its argument as given, and until set the int
 * fields read 0 and the String fields read null.
 */
package com.alvilix.questionanswer;

/** One answer to a question; the field names are the server's JSON keys. */
public class AnswerEntity {
	private String uname;
	private int qid;
	private int uid;
	private String imghead;
	private String content;
	private String ctime;

	public String getUname() { return uname; }
	public void setUname(String uname) { this.uname = uname; }
	public void setQid(int qid) { this.qid = qid; }
	public int getUid() { return uid; }
	public void setUid(int uid) { this.uid = uid; }
	public void setImghead(String imghead) { this.imghead = imghead; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public void setCtime(String ctime) { this.ctime = ctime; }
}
