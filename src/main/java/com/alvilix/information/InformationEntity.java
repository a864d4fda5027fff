/*
 * A plain bean for Gson in which each private field matches a reply key. Fields a reply lacks keep
 * their Java defaults: 0 for the ints, null for ctime and items.
 */
package com.alvilix.information;

import java.util.List;

/**
 * One group of news; the field names are the server's keys, as the Gson cache file needs.
 */
public class InformationEntity {
	private int tid;
	private String ctime;
	private int tcount;
	private List<InformationNews> items;

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public String getCtime() {
		return ctime;
	}

	public void setCtime(String ctime) {
		this.ctime = ctime;
	}

	public int getTcount() {
		return tcount;
	}

	public void setTcount(int tcount) {
		this.tcount = tcount;
	}

	public List<InformationNews> getItems() {
		return items;
	}

	public void setItems(List<InformationNews> items) {
		this.items = items;
	}
}
