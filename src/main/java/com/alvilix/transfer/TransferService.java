/*
 * A bound Android service that owns one TransferManager and one UserLearnLogManager and exposes
 * them through TransferBinder. Each binder method forwards straight to one of them. onCreate sets
 * up both managers, and onDestroy frees the TransferManager.
 */
package com.alvilix.transfer;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.alvilix.user.UserLearnLogManager;

import java.util.List;

public class TransferService extends Service
{
	private TransferManager transfer 		= new TransferManager();
	private UserLearnLogManager userlearnlog= new UserLearnLogManager();
	
	/**
	 * The only values queryTask accepts; any other value makes it return null.
	 */
	public static final int QUERYTYPE_ALL = 0;
	public static final int QUERYTYPE_COMPLETED = 1;
	public static final int QUERYTYPE_UNCOMPLETED = 2;
	
	/**
	 * Binder methods run on the caller's thread; the manager's lock orders them with the timer.
	 */
	public class TransferBinder extends Binder
	{
		public void setHandler(Handler handler,int what)
		{
			transfer.set_handler(handler,what);
		}
		
		public boolean appendTask(String id,String jsname,int type)
		{
			return transfer.task_append(id,jsname,type);
		}
		
		public void removeTask(String id)
		{
			transfer.task_remove(id);
		}
		
		public void removeTask(boolean completed)
		{
			transfer.task_remove(completed);
		}

		public TransferTask findTask(String id)
		{
			return transfer.task_find(id);
		}
		
		
		public List<TransferTask> queryTask(int type)
		{
			List<TransferTask> task_list = null;
			switch(type)
			{
			case QUERYTYPE_ALL:
				task_list = transfer.task_query();
				break;
			case QUERYTYPE_COMPLETED:
				task_list = transfer.task_query_completed();
				break;
			case QUERYTYPE_UNCOMPLETED:
				task_list = transfer.task_query_uncompleted();
				break;
			default:
			}
			
			return task_list;
		}
		
		public void query_learnlog()
		{
			userlearnlog.report_learnlog(1);
		}
		
		public boolean get_networkstatus()
		{
			return userlearnlog.get_flag_network_status();
		}
		
		public void stopTask(String id)
		{
			transfer.task_stop(id);
		}
		
		public void startTask(String id)
		{
			transfer.task_start(id);
		}
	}
	
	private TransferBinder binder = new TransferBinder();
	
	public void onCreate()
	{
		super.onCreate();
		// At most two downloads run at once; files go under the external storage directory.
		transfer.init(this,2,Environment.getExternalStorageDirectory() + "/ZYWY/DOWNLOAD");
		userlearnlog.init(this);
	}
	
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
	
	/**
	 * Returning true makes the system call onRebind when clients bind again.
	 */
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	
	public void onDestroy()
	{
		transfer.free();
	}

}
