/*
 * Holds one file of a course download as a mutable record whose fields mirror the TransferItem
 * table columns, so TransferDao maps query columns to fields one by one.
 */
package com.alvilix.transfer;

public class TransferItem
{
	/**
	 * Status values numbered 0 to 4.
	 */
	public static final int TASKSTATUS_WAIT = 0;
	public static final int TASKSTATUS_START = 1;
	public static final int TASKSTATUS_PAUSED = 2;
	public static final int TASKSTATUS_COMPLETED = 3;
	public static final int TASKSTATUS_ERROR = 4;	
			
	public String courseid;	// course id
	public int fileid;		// file id
	public String url;
	public String filename;
	public int status;
	public long done;
	public long totalsize;
	
	public TransferItem(String courseid, int fileid, String url, String filename, int status, long done, long totalsize) {
		super();
		this.courseid = courseid;
		this.fileid = fileid;
		this.url = url;
		this.filename = filename;
		this.status = status;
		this.done = done;
		this.totalsize = totalsize;
	}	
	
	/**
	 * Copy constructor: changing the copy's fields leaves the source untouched, while the String
	 * values are shared.
	 */
	public TransferItem(TransferItem info)
	{
		this.courseid = info.courseid;
		this.fileid = info.fileid;
		this.url = info.url;
		this.filename = info.filename;
		this.status = info.status;
		this.done = info.done;
		this.totalsize = info.totalsize;
	}
}
