/*
 * Queues course downloads, stores them through TransferDao, and runs at most max_task download
 * threads at once. The public methods only change task status under one shared lock. A timer fires
 * every second and runs task_mananger, which gives free thread slots to waiting tasks and turns
 * each thread's result back into task status, database rows and a Handler message. Each HttpTask
 * downloads its task's file records one at a time, resumes by byte offset with an HTTP Range
 * header, and saves progress after every chunk. init must run before any other call, and
 * set_handler must run after init, because init clears the handler.
 */
package com.alvilix.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alvilix.global.ComException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TransferManager
{
	/**
	 * Message.what value for progress messages; set_handler replaces it.
	 */
	private int what 				= 0x400;
	private Object lock				= new Object();
	private TransferDao dao			= null;
	private Handler handler			= null;
	/**
	 * Number of slots in threads; a task's threadid indexes this array.
	 */
	private int max_task			= 1;
	/**
	 * In-memory task records, kept in step with the dao; the query methods hand out copies, not
	 * these objects.
	 */
	private List<TransferTask> task_list;
	/**
	 * A null entry marks a free slot for task_thread_start.
	 */
	private HttpTask[] threads;
	private String storge_path		= null;
	private Timer timer				= null;
	
	public boolean init(Context context,int maxtask,String storge)
	{
		// Releases the timer and threads of any earlier init, so the old timer doesn't keep
		// polling.
		this.free();
		
		synchronized(lock)
		{
			dao = new TransferDao(context);
			if(dao == null)
				return false;
			
			threads = new HttpTask[maxtask];
			if(threads == null)
				return false;

			for(int i = 0;i < maxtask;i++)
				threads[i] = null;
			
			task_list = dao.query_task();
			if(task_list == null)
				task_list = new ArrayList<TransferTask>(); 
			
			// tasks that were running when the service stopped go back to waiting
			for(int i = 0;i < task_list.size();i++)
			{
				TransferTask task = task_list.get(i);
				if(!(task.status == TransferTask.TASKSTATUS_COMPLETED || task.status == TransferTask.TASKSTATUS_STOP))
					task.status = TransferTask.TASKSTATUS_WAIT;
			}

			// Any handler set before init is dropped here.
			handler = null;
			max_task = maxtask;
			storge_path = storge;

			// mkdir creates only the last directory level; task_append creates the per-course
			// directories later with mkdirs.
			File file = new File(storge_path);
			file.mkdir();
			
			// The trailing slash lets fetch_course_url and task_append append names directly.
			if(!storge_path.endsWith("/"))
				storge_path += "/";
			
			timer = new Timer();
			try
			{
				// The first poll runs after 3 s and then every second, on the Timer's own thread,
				// under the same lock as the public methods.
				timer.schedule(new TimerTask(){public void run(){task_mananger();}}, 3000, 1000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				free();
				return false;
			}

			return true;
		}
	}
	
	public void free()
	{
		synchronized(lock)
		{
			if(timer != null)
			{
				timer.cancel();
				timer = null;
			}
			
			if(threads != null)
			{
				for(int i = 0;i < max_task;i++)
				{
					if(threads[i] != null)
					{
						threads[i].exit();
						threads[i] = null;
					}
				}
			}

			dao 		= null;
			handler 	= null;
			task_list	= null;
			max_task	= 1;
			threads		= null;
		}
	}
	
	public void set_handler(Handler handler,int what)
	{
		synchronized(lock)
		{
			this.handler = handler;
			this.what = what;
		}
	}
	
	public boolean task_append(String courseid,String jsname,int type)
	{
		synchronized(lock)
		{
			String urladdr = fetch_course_url(courseid,"1","sd","http://media.example/public",true);
			String savedir = fetch_course_url(courseid,"1","sd",storge_path,false);
			TransferTask task = new TransferTask(courseid,jsname,type,TransferTask.TASKSTATUS_WAIT);
			// The task row is inserted before its file records; if that insert fails, nothing is
			// added to the list.
			if(!dao.insert_task(task))
			{
				return false;
			}
			task_list.add(task);
			File dir = new File(savedir);
			dir.mkdirs();
			
			// The type decides which files become TransferItem records, numbered from 0; types 3
			// and 5 add the task with no file records.
			if(type == 1)
			{
				dao.insert_info(new TransferItem(task.courseid,0,urladdr + "video.mp4",savedir + "video.mp4",0,0,-1));
			}
			else if(type == 2)
			{
				dao.insert_info(new TransferItem(task.courseid,0,urladdr + "index.xml",savedir + "index.xml",0,0,-1));
				dao.insert_info(new TransferItem(task.courseid,1,urladdr + "video.mp4",savedir + "video.mp4",0,0,-1));
				dao.insert_info(new TransferItem(task.courseid,2,urladdr + "screen.mp4",savedir + "screen.mp4",0,0,-1));
			}
			else if(type == 3 || type == 5)
			{
			}
			else if(type == 6)
			{
				dao.insert_info(new TransferItem(task.courseid,0,urladdr + "file.txt",savedir + "file.txt",0,0,-1));
			}
			else if(type == 7)
			{
				dao.insert_info(new TransferItem(task.courseid,0,urladdr + "file.jpg",savedir + "file.jpg",0,0,-1));
			}
			else
			{
				// An unknown type undoes the insert: task_remove drops the list entry and the dao
				// row, then the path named by the raw course id under storage is deleted.
				task_remove(courseid);
				
				File fil = new File(storge_path + task.courseid);
				fil.delete();
				
				return false;
			}
			
			return true;
		}
	}
	
	public void task_remove(String id)
	{
		synchronized(lock)
		{
			for(int i = 0;i < task_list.size();i++)
			{
				TransferTask task = task_list.get(i);
				if(TextUtils.equals(task.courseid, id))
				{
					task_thread_stop(task);
					task_list.remove(i);
					dao.delete_task(id);
					break;
				}
			}
		}
	}
	
	public void task_remove(boolean completed)
	{
		synchronized(lock)
		{
			if(task_list.size() <= 0)
				return;
			
			// Walking backwards keeps the indexes of entries not yet visited valid after
			// remove(i).
			for(int i = task_list.size() - 1;i >= 0;i--)
			{
				TransferTask task = task_list.get(i);
				// With true, every completed task is removed; with false, every task that isn't
				// completed is removed, after its thread is stopped.
				if(completed && task.status == TransferTask.TASKSTATUS_COMPLETED || !completed && task.status != TransferTask.TASKSTATUS_COMPLETED)
				{
					String courseid = task_list.get(i).courseid;
					task_thread_stop(task);
					task_list.remove(i);
					dao.delete_task(courseid);
				}
			}
		}
	}
	
	/**
	 * Returns a copy, or null when no task has this id.
	 */
	public TransferTask task_find(String id)
	{
		synchronized(lock)
		{
			for(int i = 0;i < task_list.size();i++)
			{
				if(TextUtils.equals(task_list.get(i).courseid, id))
					return new TransferTask(task_list.get(i));
			}
			
			return null;
		}
	}
	
	public List<TransferTask> task_query()
	{
		synchronized(lock)
		{
			List<TransferTask> list = new ArrayList<TransferTask>();
			for(int i = 0;i < task_list.size();i++)
				list.add(new TransferTask(task_list.get(i)));
			return list;
		}
	}
	
	public List<TransferTask> task_query_completed()
	{
		synchronized(lock)
		{
			List<TransferTask> list = new ArrayList<TransferTask>();
			for(int i = 0;i < task_list.size();i++)
			{
				if(task_list.get(i).status == TransferTask.TASKSTATUS_COMPLETED)
					list.add(new TransferTask(task_list.get(i)));
			}
			return list;
		}
	}
	
	public List<TransferTask> task_query_uncompleted()
	{
		synchronized(lock)
		{
			List<TransferTask> list = new ArrayList<TransferTask>();
			for(int i = 0;i < task_list.size();i++)
			{
				if(task_list.get(i).status != TransferTask.TASKSTATUS_COMPLETED)
					list.add(new TransferTask(task_list.get(i)));
			}
			return list;
		}
	}

	/**
	 * Returns the percent last read by the timer, or 0 for an unknown id.
	 */
	public int task_percent(String id)
	{
		synchronized(lock)
		{
			for(int i = 0;i < task_list.size();i++)
			{
				TransferTask task = task_list.get(i);
				if(TextUtils.equals(task.courseid, id))
					return task.percent;
			}

			return 0;
		}
	}

	public void task_start(String id)
	{
		synchronized(lock)
		{
			int index = -1;
			for(int i = 0;i < task_list.size();i++)
			{
				if(TextUtils.equals(task_list.get(i).courseid, id))
				{
					index = i;
					break;
				}
			}

			if(index >= 0)
			{
				TransferTask task = task_list.get(index);
				// A running or queued task is left alone; a stopped or completed task goes back to
				// WAIT, and the timer starts it on its next pass.
				if(task.status == TransferTask.TASKSTATUS_START || task.status == TransferTask.TASKSTATUS_WAIT)
					return;
				task.status = TransferTask.TASKSTATUS_WAIT;
				dao.update_task_status(task.courseid, task.status);
			}
		}
	}

	public void task_stop(String id)
	{
		synchronized(lock)
		{
			int index = -1;
			for(int i = 0;i < task_list.size();i++)
			{
				if(TextUtils.equals(task_list.get(i).courseid, id))
				{
					index = i;
					break;
				}
			}
			
			if(index >= 0)
			{
				TransferTask task = task_list.get(index);
				// A queued or stopped task owns no thread, so only its status changes; a running
				// or completed task goes through task_thread_stop first.
				if(task.status == TransferTask.TASKSTATUS_STOP || task.status == TransferTask.TASKSTATUS_WAIT)
				{
					task.status = TransferTask.TASKSTATUS_STOP;
					dao.update_task_status(task.courseid, task.status);
					return;
				}
				
				task_thread_stop(task);
				task.status = TransferTask.TASKSTATUS_STOP;
				dao.update_task_status(task.courseid, task.status);
			}
		}
	}
	
	public void task_thread_start(TransferTask task)
	{
		synchronized(lock)
		{
			// A task that already owns a valid slot gives it up first, so one task never holds two
			// threads.
			if(task.threadid >= 0 && task.threadid < max_task)
				task_thread_stop(task);
			
			int index = -1;
			for(int i = 0;i < max_task;i++)
			{
				if(threads[i] == null)
				{
					index = i;
					break;
				}
			}	
			
			// With no free slot, threadid stays -1; task_mananger reads that as "not started" and
			// tries again next tick.
			if(index >= 0)
			{
				threads[index] = new HttpTask(task.courseid); 
				threads[index].start();
				task.threadid = index;
			}
		}
	}
		
	public void task_thread_stop(TransferTask task)
	{
		synchronized(lock)
		{
			// An index out of range means no slot is held, and it is reset to -1.
			if(task.threadid < 0 || task.threadid >= max_task)
			{
				task.threadid = -1;
				return;
			}
			
			if(threads[task.threadid] != null)
			{
				threads[task.threadid].exit();
				threads[task.threadid] = null;
			}
			
			task.threadid = -1;
		}
	}

	/**
	 * The first loop settles running tasks from their thread's status; the second loop hands free
	 * slots to waiting tasks in list order.
	 */
	private void task_mananger()
	{
		synchronized(lock)
		{
			if(dao == null)
				return;
			if(task_list == null)
				return;
			
			for(int i = 0;i < task_list.size();i++)
			{
				TransferTask task = task_list.get(i);
				if(task.status != TransferTask.TASKSTATUS_START)
					continue;

				// A negative or out-of-range slot makes the task skip this tick, with its status
				// left as it is.
				if(task.threadid >= max_task)
					task.threadid = -1;
				if(task.threadid < 0)
					continue;
				
				HttpTask taskhttp = threads[task.threadid];
				// If the slot is empty while the task is marked running, the task is treated as
				// stopped.
				if(taskhttp == null)
				{
					task_thread_stop(task);
					task.status = TransferTask.TASKSTATUS_STOP;
					dao.update_task_status(task.courseid, task.status);
				}
				else
				{
					int status = taskhttp.status();
					switch(status)
					{
					case HttpTask.THREADSTATUS_PAUSED:
						break;
					case HttpTask.THREADSTATUS_RUNNING:
						break;
					case HttpTask.THREADSTATUS_COMPLETED:
						task_thread_stop(task);
						task.status = TransferTask.TASKSTATUS_COMPLETED;
						dao.update_task_status(task.courseid, task.status);
						break;
					case HttpTask.THREADSTATUS_ERROR:
						task_thread_stop(task);
						task.status = TransferTask.TASKSTATUS_STOP;
						dao.update_task_status(task.courseid, task.status);
						break;
					default:
					}
				}
				
				// The percent comes from the dao, which the thread updates after each chunk. A
				// message goes out only when the percent changes, so a status change with an
				// unchanged percent sends none.
				int percent = dao.find_task_percent(task.courseid);
				if(percent != task.percent)
				{
					task.percent = percent;
					task_message(task);
				}
			}
			
			for(int i = 0;i < task_list.size();i++)
			{
				TransferTask task = task_list.get(i);
				if(task.status != TransferTask.TASKSTATUS_WAIT)
					continue;
				
				task_thread_start(task);
				// The status becomes START only if a slot was found; otherwise it stays WAIT for
				// the next tick.
				if(task.threadid >= 0)
				{
					task.status = TransferTask.TASKSTATUS_START;
					int percent = dao.find_task_percent(task.courseid);
					if(percent != task.percent)
					{
						task.percent = percent;
						task_message(task);
					}
				}
			}
		}
	}

	/**
	 * Puts courseid, status and percent in the message's data bundle; does nothing until
	 * set_handler has given a handler.
	 */
	private void task_message(TransferTask task)
	{
		synchronized(lock)
		{
			if(handler == null)
				return;
			Message msg = new Message();
			msg.what = what;
			msg.getData().putString("courseid", task.courseid);
			msg.getData().putInt("status", task.status);
			msg.getData().putInt("percent", task.percent);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Builds uri + "[prefix/]id/clip/profile/". An id shorter than six characters is zero-padded
	 * to six. With flag set, the id minus its last three characters becomes a leading directory:
	 * "12345" becomes "012345", giving "012/012345/1/sd/". An empty clipname or profile adds no
	 * segment.
	 */
	public String fetch_course_url(String courseid,String clipname,String profile,String uri,boolean flag)
	{
		String strid = courseid;
		if(strid.length() < 6)
		{
			strid = "000000" + strid;
			strid = strid.substring(strid.length() - 6);
		}
		
		String path = "";
		if(flag)
		{
			path = strid.substring(0,strid.length() - 3);
			path += "/";
		}
		path += strid;
		path += "/";
		if(!clipname.isEmpty())
		{
			path += clipname;
			path += "/";
		}
		if(!profile.isEmpty())
		{
			path += profile;
			path += "/";
		}

		if(!uri.endsWith("/"))
			uri += "/";
		return uri + path;
	}
	
	/**
	 * One download thread per task; it works through the task's file records in turn until none is
	 * left or it has failed too often.
	 */
	private final class HttpTask extends Thread
	{
		private static final int THREADNOTIFY_NONE	= 0;
		private static final int THREADNOTIFY_EXIT	= 1;
		private static final int THREADNOTIFY_PAUSE	= 2;

		private static final int THREADSTATUS_UNINIT	= 0;
		private static final int THREADSTATUS_RUNNING	= 1;
		private static final int THREADSTATUS_PAUSED	= 2;
		private static final int THREADSTATUS_COMPLETED	= 3;
		private static final int THREADSTATUS_ERROR		= 4;
		
		private Object notify 	= new Object();
		/**
		 * The manager's request to the thread, read between chunks while holding notify.
		 */
		private int notifyid 	= THREADNOTIFY_NONE; 
		private String courseid;
		/**
		 * Read by task_mananger on the timer thread.
		 */
		private int status;
		// The dao as the thread starts, since free() nulls the manager's while the thread may still run.
		private TransferDao dao = TransferManager.this.dao;

		public HttpTask(String id)
		{
			courseid = id;
			status = THREADSTATUS_UNINIT;
		}
		
		/**
		 * Only sets the flag; the thread sees it after its next read that returns data.
		 */
		public void exit()
		{
			synchronized(notify)
			{
				notifyid = THREADNOTIFY_EXIT;
				notify.notify();
			}
		}

		public int status()
		{
			return status;
		}
		
		/**
		 * Each outer pass fetches the next unfinished record, so a finished file leads straight to
		 * the next one; when no record is left, the whole task is completed.
		 */
		public void run()
		{
			int errcount = 0;
			
			while(true)
			{
				try
				{
					// Selects a record whose status column is not 3.
					TransferItem item = dao.find_info_by_conditions(courseid,"status <> 3");
					if(item == null)
					{
						status = THREADSTATUS_COMPLETED;
						return;
					}
					status = THREADSTATUS_RUNNING;
					
					URL url = new URL(item.url);
					// The path holds only digits and fixed names, so the URL is used as is.
					
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setReadTimeout(3 * 1000);
					// resume a partially downloaded file
					if(item.done > 0)
						conn.setRequestProperty("Range","bytes=" + item.done + "-");

					conn.getResponseCode();
					if(!(conn.getResponseCode() == HttpURLConnection.HTTP_OK || conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL))
						throw new ComException(2,0,"");
					// A server that ignores the range answers 200 with the whole file, written from the start.
					if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
						item.done = 0;
					
					// The total size comes from Content-Length only on a fresh start; a missing or
					// zero length counts as a failure.
					if(item.done == 0)
					{
						item.totalsize = conn.getContentLength();
						if(item.totalsize <= 0)
							throw new ComException(2,5,"");
						dao.update_info_size(item.courseid,item.fileid,item.totalsize);
					}
					
					// "rws" writes content and metadata synchronously; seeking to done continues
					// after the saved bytes, or from 0 after a 200 reply.
					RandomAccessFile file = new RandomAccessFile(new File(item.filename),"rws");
					file.seek(item.done);
					InputStream stream = conn.getInputStream();
					byte[] buffer = new byte[16384];
					
					while(true)
					{
						int readlen = stream.read(buffer);
						if(readlen == -1)
						{
							stream.close();
							file.close();
							dao.update_info_status(item.courseid,item.fileid,TransferItem.TASKSTATUS_COMPLETED);
							break;
						}

						// The flag is checked after a chunk is read and before it is written, so
						// on exit the chunk is dropped and done in the dao still matches the file.
						synchronized (notify)
						{
							switch(notifyid)
							{
							case THREADNOTIFY_NONE:
								break;
							case THREADNOTIFY_PAUSE:	
								status = THREADSTATUS_PAUSED;
								try
								{
									notify.wait();
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
								status = THREADSTATUS_RUNNING;
								break;
							case THREADNOTIFY_EXIT:
								return;
							default:
							}
						}

						file.write(buffer,0,readlen);
						item.done += readlen;
						// Progress is saved once per chunk of up to 16 KB, and task_mananger turns
						// it into a percent.
						dao.update_info_done(item.courseid,item.fileid, item.done);
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// errcount is never reset, so the sixth failure in the thread's life sets
					// ERROR, which the timer maps to STOP. Earlier failures retry at once from the
					// record's done offset.
					if(++errcount > 5)
					{
						status = THREADSTATUS_ERROR;
						return;
					}
				}
				catch (ComException e)
				{
					e.printStackTrace();
					if(++errcount > 5)
					{
						status = THREADSTATUS_ERROR;
						return;
					}
				}
			}
		}
	}
}
