/*
 * Plain data holder for one course comment: every private field is a String read and written only
 * through its own getter and setter pair, with no checks or conversion in between. A field that
 * was never set reads back as null.
 */
package com.alvilix.learning;

/**
 * One comment of a course; postuid is the poster's uid, used as the avatar image id.
 */
public class LearningCommentEntity {
	/**
	 * All values, including ones that look numeric such as tviews and treplies, are kept as
	 * Strings, so any number parsing or formatting is left to the code that reads them.
	 */
	private String tid;
	private String subject;
	private String post;
	private String postuid;
	private String cname;
	private String ctime;
	private String tviews;
	private String treplies;
	private String ipaddr;
	private String emotid;

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getPost() {
		return post;
	}

	public void setPost(String post) {
		this.post = post;
	}

	public String getPostuid() {
		return postuid;
	}

	public void setPostuid(String postuid) {
		this.postuid = postuid;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public String getTviews() {
		return tviews;
	}

	public void setTviews(String tviews) {
		this.tviews = tviews;
	}

	public String getTreplies() {
		return treplies;
	}

	public void setTreplies(String treplies) {
		this.treplies = treplies;
	}

	public String getIpaddr() {
		return ipaddr;
	}

	public void setIpaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}

	public String getEmotid() {
		return emotid;
	}

	public void setEmotid(String emotid) {
		this.emotid = emotid;
	}
}
