/*
 * A plain bean read and written by Gson through its private fields, which must keep the server's
 * key names. A key missing from the reply leaves nid at 0 and the strings null, so code that shows
 * title, imgurl or articleurl must allow for null.
 */
package com.alvilix.information;

/**
 * One news item of a group; the field names are the server's keys, as the Gson cache file needs.
 */
public class InformationNews {
	private int nid;
	private String title;
	private String description;
	private String imgurl;
	private String articleurl;
	private String author;
	/**
	 * ctime stays as the server's text; nothing here parses it as a date.
	 */
	private String ctime;

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getArticleurl() {
		return articleurl;
	}

	public void setArticleurl(String articleurl) {
		this.articleurl = articleurl;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}
}
