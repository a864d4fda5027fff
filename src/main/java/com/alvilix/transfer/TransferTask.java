/*
 * Plain record for one download task, shared by the manager, its dao and clients; the manager
 * hands out copies made by the copy constructor.
 */
package com.alvilix.transfer;

public class TransferTask
{
	public static final int TASKSTATUS_WAIT			= 0;
	public static final int TASKSTATUS_START		= 1;
	public static final int TASKSTATUS_STOP			= 2;
	public static final int TASKSTATUS_COMPLETED	= 3;
	
	
	public String courseid;
	public String jsname;
	public int type;
	public int status;
	/**
	 * Index of the manager's download slot, or -1 when none is held.
	 */
	public int threadid;
	/**
	 * Progress from the dao's find_task_percent, refreshed by the manager's timer.
	 */
	public int percent;
	
	public TransferTask()
	{
		courseid = "";
		jsname = "";
		type = 0;
		status = TASKSTATUS_WAIT;
		threadid = -1;
		percent = 0;
	}
	
	public TransferTask(String id,String jsname,int type,int status)
	{
		this.courseid = id;
		this.jsname = jsname;
		this.type = type;
		this.status = status;
		threadid = -1;
		percent = 0;
	}
	
	public TransferTask(TransferTask task)
	{
		this.courseid = task.courseid;
		this.jsname = task.jsname;
		this.type = task.type;
		this.status = task.status;
		this.threadid = task.threadid;
		this.percent = task.percent;
	}
}
