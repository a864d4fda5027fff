/*
 * Carries just the status and byte progress of one file, as read by TransferDao.find_info_status.
 */
package com.alvilix.transfer;

public class TransferItemStatus
{
	public int status;
	public long done;
	public long totalsize;
	
	public TransferItemStatus(int status, long done, long totalsize) 
	{
		super();
		this.status = status;
		this.done = done;
		this.totalsize = totalsize;
	}
}
