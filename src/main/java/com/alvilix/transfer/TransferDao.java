/*
 * Stores download tasks and their files in two SQLite tables through TransferDatabase: one
 * TransferTask row per courseid, and any number of TransferItem rows keyed by courseid and fileid.
 * Each method gets the database from the shared helper and runs one statement or query. On an
 * exception it prints the stack trace and reports failure as false, null or 0 instead of throwing.
 * The task listings call find_task_percent for every task row, so a task's percent is recomputed
 * on each listing as the average over its items.
 */
package com.alvilix.transfer;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TransferDao
{	
	/**
	 * One helper is shared by all methods; the file name and schema version are fixed in the
	 * constructor.
	 */
	private TransferDatabase dbhelper;
	
	public TransferDao(Context context)
	{
		// Opens or creates transfer.db at version 1; the helper runs TransferDatabase.onCreate to
		// build the tables when the file is first created.
		dbhelper = new TransferDatabase(context, "transfer.db", 1);
	}
	/**
	 * courseid is the TransferTask primary key, so inserting a courseid already present throws
	 * inside execSQL and the method returns false.
	 */
	public boolean insert_task(TransferTask task)
	{
		try 
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			db.execSQL("INSERT INTO TransferTask(courseid, jsname, type, status) VALUES(?,?,?,?)", 
					   new Object[] {task.courseid, task.jsname, task.type, task.status});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}	
		return true;
	}
	
	/**
	 * The task row and the course's item rows are removed by two separate statements, so if the
	 * second throws, the task row is already gone and the method still returns false.
	 */
	public boolean delete_task(String courseid)
	{
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();		
			db.execSQL("DELETE FROM TransferTask WHERE courseid=?", new Object[] {courseid});
			db.execSQL("DELETE FROM TransferItem WHERE courseid=?", new Object[] {courseid});
		}
		catch (Exception ex)
		{				
			ex.printStackTrace();
			return false;
		}	
		return true;
	}
	
	/**
	 * Returns true even when no row matches courseid, because execSQL does not report how many
	 * rows changed.
	 */
	public boolean update_task_status(String courseid, int status)
	{
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			db.execSQL("UPDATE TransferTask SET status=? WHERE courseid=?", new Object[] {status, courseid});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the first matching task, or null for an unknown course or a failed query; percent is
	 * not filled here, unlike in the listing methods.
	 */
	public TransferTask find_task(String courseid)
	{
		TransferTask info = null;
		
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();	
			Cursor c = db.rawQuery("SELECT jsname, type, status FROM TransferTask WHERE courseid=?", new String[] {courseid});
			if (c.moveToNext())
			{
				info = new TransferTask(courseid, c.getString(0), c.getInt(1), c.getInt(2));			
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			info = null;
		}
		
		return info;
	}
	
	/**
	 * Averages the per-item percentages of a course in integer arithmetic. For example, items at
	 * 30 of 200 and 50 of 100 give 15 and 50, which sum to 65; divided by a count of 2 that gives
	 * 32. Items whose totalsize is 0 or less add 0 but still count, which pulls the average down.
	 * With no items, count stays 0, the division throws ArithmeticException, and the catch returns
	 * 0.
	 */
	public int find_task_percent(String courseid)
	{
		int percent = 0;
		int count = 0;
		int c_percent = 0;
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();	
			Cursor c = db.rawQuery("SELECT done, totalsize FROM TransferItem WHERE courseid=?", new String[] {courseid});
			while (c.moveToNext())
			{
				long done = c.getLong(0);
				long size = c.getLong(1);
				if (size > 0)
				{
					// done * 100 is computed as a long before the cast, so large byte counts fit;
					// for example, 3000000000 of 6000000000 gives 50.
					c_percent += (int) (done * 100 / size);
				}
				count ++;
			}
			c.close();
			c_percent /= count;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// percent is always 0 here, so any failure reports 0%.
			c_percent = percent;
		}
		
		return c_percent;
	}
	/**
	 * Runs one extra percent query per task. It returns null rather than an empty list when there
	 * are no rows, so callers must check for null.
	 */
	public List<TransferTask> query_task()
	{
		List<TransferTask> tasklist = new ArrayList<TransferTask>();

		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();			
			Cursor c = db.rawQuery("SELECT courseid, jsname, type, status FROM TransferTask", null);
			while (c.moveToNext())
			{
				TransferTask task = new TransferTask(
					c.getString(0), 
					c.getString(1),
					c.getInt(2),
					c.getInt(3)
				);
				if (task != null)
				{
					task.percent = find_task_percent(task.courseid);
					tasklist.add(task);
				}
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		return tasklist.size() > 0 ? tasklist : null;		
	}
	
	
	
	/**
	 * Same as query_task but limited to rows whose status column equals 1.
	 */
	public List<TransferTask> query_Tasks_Complete()
	{
		List<TransferTask> tasklist = new ArrayList<TransferTask>();

		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();			
			Cursor c = db.rawQuery("SELECT courseid, jsname, type, status FROM TransferTask where status=1", null);
			while (c.moveToNext())
			{
				TransferTask task = new TransferTask(
					c.getString(0), 
					c.getString(1),
					c.getInt(2),
					c.getInt(3)
				);
				if (task != null)
				{
					task.percent = find_task_percent(task.courseid);
					tasklist.add(task);
				}
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		return tasklist.size() > 0 ? tasklist : null;		
	}
	
	
	
	/**
	 * conditions is raw SQL appended directly after the word WHERE with nothing between them, so
	 * it must begin with a space and is not a bound parameter.
	 */
	public List<TransferTask> query_task_by_conditions(String conditions)
	{
		List<TransferTask> tasklist = new ArrayList<TransferTask>();

		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();			
			Cursor c = db.rawQuery("SELECT courseid, jsname, type, status FROM TransferTask WHERE" + conditions, null);
			while (c.moveToNext())
			{
				TransferTask task = new TransferTask(
					c.getString(0), 
					c.getString(1),
					c.getInt(2),
					c.getInt(3)
				);
				if (task != null)
				{
					task.percent = find_task_percent(task.courseid);
					tasklist.add(task);
				}
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		return tasklist.size() > 0 ? tasklist : null;		
	}
	
	
	
	
	
	/**
	 * The (courseid, fileid) primary key makes a second insert of the same pair fail, so that
	 * insert returns false.
	 */
	public boolean insert_info(TransferItem info)
	{
		try 
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			db.execSQL("INSERT INTO TransferItem(courseid, fileid, url, filename, status, done, totalsize) VALUES(?,?,?,?,?,?,?)", 
					   new Object[] {info.courseid, info.fileid, info.url, info.filename, info.status, info.done, info.totalsize});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}	
		return true;
	}
	
	public boolean delete_info(String courseid, int fileid)
	{
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();		
			db.execSQL("DELETE FROM TransferItem WHERE courseid=? AND fileid=?", new Object[] {courseid, fileid});
		}
		catch (Exception ex)
		{		
			ex.printStackTrace();
			return false;
		}	
		return true;
	}
	
	/**
	 * Rewrites every column except the key pair, matching the row by info.courseid and
	 * info.fileid; if no row matches, nothing changes and true is still returned.
	 */
	public boolean update_info(TransferItem info)
	{
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();	
			db.execSQL("UPDATE TransferItem SET url=?, filename=?, status=?, done=?, totalsize=? WHERE courseid=? AND fileid=?", 
				new Object[] {info.url, info.filename, info.status, info.done, info.totalsize, info.courseid, info.fileid});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	public boolean update_info_status(String courseid, int fileid, int status)
	{
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();	
			db.execSQL("UPDATE TransferItem SET status=? WHERE courseid=? AND fileid=?", 
				new Object[] {status, courseid, fileid});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Updates only the byte count that find_task_percent reads as done.
	 */
	public boolean update_info_done(String courseid, int fileid, long done)
	{	
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();	
			db.execSQL("UPDATE TransferItem SET done=? WHERE courseid=? AND fileid=?", 
				new Object[] {done, courseid, fileid});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}	
		return true;
	}
	
	/**
	 * Until totalsize is above 0, this item counts as 0% in find_task_percent.
	 */
	public boolean update_info_size(String courseid, int fileid, long size)
	{	
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();	
			db.execSQL("UPDATE TransferItem SET totalsize=? WHERE courseid=? AND fileid=?", 
				new Object[] {size, courseid, fileid});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}	
		return true;
	}
	
	/**
	 * fileid is bound as its decimal string because rawQuery takes only strings; the INT affinity
	 * of the column lets a text value such as '7' compare equal to the stored integer 7.
	 */
	public TransferItem find_info(String courseid, int fileid)
	{
		TransferItem info = null;
		
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();	
			Cursor c = db.rawQuery("SELECT url, filename, status, done, totalsize FROM TransferItem WHERE courseid=? AND fileid=?", 
				new String[] {courseid, String.valueOf(fileid)});
			if (c.moveToNext())
			{
				info = new TransferItem(
					courseid, 
					fileid, 
					c.getString(0), // url
					c.getString(1), // filename
					c.getInt(2),	// status
					c.getLong(3),	// done
					c.getLong(4)	// totalsize
				);				
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			info = null;
		}
		
		return info;
	}
	
	
	/**
	 * conditions is raw SQL appended after "courseid=? AND ". Only the first matching row is
	 * returned, and with no ORDER BY which row comes first is not fixed.
	 */
	public TransferItem find_info_by_conditions(String courseid, String conditions )
	{
		TransferItem info = null;
		
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();	
			Cursor c = db.rawQuery("SELECT fileid, url, filename, status, done, totalsize FROM TransferItem WHERE courseid=? AND " + conditions , 
				new String[] {courseid});
			if (c.moveToNext())
			{
				info = new TransferItem(
					courseid, 
					c.getInt(0), // fileid
					c.getString(1),	// url
					c.getString(2), // filename
					c.getInt(3),	// status
					c.getLong(4),	// done
					c.getLong(5)	// totalsize
				);				
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			info = null;
		}
		
		return info;
	}
	
	
	
	
	/**
	 * Reads only the three progress columns for one file, a narrower lookup than find_info.
	 */
	public TransferItemStatus find_info_status(String courseid, int fileid)
	{
		TransferItemStatus info = null;
		
		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();	
			Cursor c = db.rawQuery("SELECT status, done, totalsize FROM TransferItem WHERE courseid=? AND fileid=?", 
				new String[] {courseid, String.valueOf(fileid)});
			if (c.moveToNext())
			{
				info = new TransferItemStatus(					
					c.getInt(0),	// status
					c.getLong(1),	// done
					c.getLong(2)	// totalsize
				);				
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			info = null;
		}
		
		return info;
	}
	
	
	
	
	/**
	 * Lists every file row of every course, ordered by courseid so rows of the same course come
	 * together; returns null when there are none or on failure.
	 */
	public List<TransferItem> query_info()
	{
		List<TransferItem> infolist = new ArrayList<TransferItem>();

		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();			
			Cursor c = db.rawQuery("SELECT courseid, fileid, url, filename, status, done, totalsize FROM TransferItem ORDER BY courseid", 
				null);
			while (c.moveToNext())
			{
				TransferItem info = new TransferItem(
					c.getString(0), 
					c.getInt(1),
					c.getString(2),
					c.getString(3),
					c.getInt(4),
					c.getLong(5),
					c.getLong(6)
				);
				if (info != null)
				{
					infolist.add(info);
				}
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		return infolist.size() > 0 ? infolist : null;
	}
	
	
	/**
	 * Returns null both for a course with no rows and for a query error, so callers cannot tell
	 * the two apart.
	 */
	public List<TransferItem> query_course(String courseid)
	{
		List<TransferItem> infolist = new ArrayList<TransferItem>();

		try
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();			
			Cursor c = db.rawQuery("SELECT fileid, url, filename, status, done, totalsize FROM TransferItem WHERE courseid=?", 
				new String[] {courseid});
			while (c.moveToNext())
			{
				TransferItem info = new TransferItem(
					courseid, 
					c.getInt(0),	// fileid
					c.getString(1), // url
					c.getString(2), // filename
					c.getInt(3),	// status
					c.getLong(4),	// done
					c.getLong(5)	// totalsize
				);
				if (info != null)
				{
					infolist.add(info);
				}
			}
			c.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		return infolist.size() > 0 ? infolist : null;
	}
	
	/**
	 * Removes a course's file rows but keeps its TransferTask row, unlike delete_task; failures
	 * are only printed.
	 */
	public void delete_course(String courseid)
	{
		try 
		{
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			db.execSQL("DELETE FROM TransferItem WHERE courseid=? ", new Object[] {courseid});
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
