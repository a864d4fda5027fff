/*
 * Reads and writes the LearningLog table in transfer.db through TransferDatabase, with each row
 * keyed by sid. It can insert a record, update one record's status or etime, fetch one record, or
 * list the newest records. The STATUS_ constants are the values the report code writes into the
 * status column. UserLearnLogManager marks a row STATUS_COMPLETE after the server answers 200, and
 * the log screen lists with status 0 to show every row.
 */
package com.alvilix.user;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alvilix.transfer.TransferDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 学习记录本地数据库操作管理类
 * @Description
 * 利用学习记录表LearningLog实现本地学习记录的数据操作
 * **/
public class UserLearnLogDAO {
	private TransferDatabase dbhelper;
	public static final int STATUS_PREPARE = 0;//准备提交
	public static final int STATUS_REPORTING = 1;//提交状态
	public static final int STATUS_COMPLETE = 2;//提交完成
	public UserLearnLogDAO (Context context){
		// Each DAO instance builds its own helper on transfer.db at version 1.
		dbhelper=new TransferDatabase(context,"transfer.db",1);
	}
	
	/**
	 * 添加学习记录到本地日志
	 * */
	public Long AddLearningLog(UserLearnLogEntity learn_log){
		SQLiteDatabase db=dbhelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("courseid", learn_log.courseid);
		values.put("stuid",learn_log.stuid);
		values.put("cname",learn_log.cname);
		values.put("duration",learn_log.duration);
		values.put("ctype", learn_log.ctype);
		// btime and etime must be non-null here, because toString() on a null throws before the
		// insert.
		values.put("btime",learn_log.btime.toString());
		values.put("etime",learn_log.etime.toString());
		values.put("status", learn_log.status);
		values.put("style", learn_log.style);
		// Returns the new row id, or -1 if the insert fails, following SQLiteDatabase.insert.
		return db.insert("LearningLog", "", values);
	}

	/**
	 * 更新学习记录值
	 * */
	public int UpdateLearningLog_Status( Long sid, int status){
		// Writes the given status. Returns the number of rows changed. A null sid builds
		// "sid=null", which matches no row, so the result is 0.
		SQLiteDatabase db=dbhelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("status", status);//提交学习记录
		return db.update("LearningLog", values, "sid="+sid , null);
	}
	
	/**
	 * 更新学习记录最后提交时间
	 * */
	public int UpdateLearningLog_Etime( Long sid,String etime){
		SQLiteDatabase db=dbhelper.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put("etime", etime);
		// Stores the string as given and returns the number of rows changed, which is 0 when no
		// row has that sid.
		return db.update("LearningLog", values, "sid="+sid , null);
	}
	
	/**
	 * 根据ID查找唯一学习记录
	 * */
	public UserLearnLogEntity find_learnlog(long sid){
		UserLearnLogEntity model = new UserLearnLogEntity();
		SQLiteDatabase db=dbhelper.getReadableDatabase();
		String sqlstr="select * from LearningLog where sid="+sid;
		Cursor coCursor=db.rawQuery(sqlstr, null);
		try{
			// sid identifies a single row, so only the first row is read. With no match the method
			// returns null.
			if(coCursor.moveToNext()){
				model.sid=coCursor.getInt(coCursor.getColumnIndex("sid"));
				model.courseid=coCursor.getString(coCursor.getColumnIndex("courseid"));
				model.stuid=coCursor.getString(coCursor.getColumnIndex("stuid"));
				model.cname=coCursor.getString(coCursor.getColumnIndex("cname"));
				model.duration=coCursor.getInt(coCursor.getColumnIndex("duration"));
				model.btime=coCursor.getString(coCursor.getColumnIndex("btime"));
				model.etime=coCursor.getString(coCursor.getColumnIndex("etime"));
				model.status=coCursor.getInt(coCursor.getColumnIndex("status"));
				model.ctype=coCursor.getInt(coCursor.getColumnIndex("ctype"));
				model.style=coCursor.getInt(coCursor.getColumnIndex("style"));
			}else
				model=null;
		}catch(Exception ex){
			ex.printStackTrace();
			model=null;
		}
		// The exception is caught above, so the cursor is closed on every path that reaches here.
		coCursor.close();
		return model;
	}
	
	/**
	 * 根据状态查询学习记录
	 * */
	public List<UserLearnLogEntity> query_learnlog(int status){
		List<UserLearnLogEntity> list_learnlog=new ArrayList<UserLearnLogEntity>();
		SQLiteDatabase db=dbhelper.getReadableDatabase();
		String sqlstr= "select * from LearningLog ";
		//status:0显示全部,否则按状态过滤
		if(status!=0)
			sqlstr+=" where status="+status;
		sqlstr+=" order by sid desc";
		// Sorting by sid descending, then keeping rows 0 to 19, returns at most the 20 newest
		// records.
		sqlstr+=" limit 0,20";//只显示20条
		Cursor coCursor=db.rawQuery(sqlstr, null);
		try{
			UserLearnLogEntity model;
			while(coCursor.moveToNext()){
				model = new UserLearnLogEntity();
				model.sid=coCursor.getInt(coCursor.getColumnIndex("sid"));
				model.courseid=coCursor.getString(coCursor.getColumnIndex("courseid"));
				model.stuid=coCursor.getString(coCursor.getColumnIndex("stuid"));
				model.cname=coCursor.getString(coCursor.getColumnIndex("cname"));
				model.duration=coCursor.getInt(coCursor.getColumnIndex("duration"));
				model.btime=coCursor.getString(coCursor.getColumnIndex("btime"));
				model.etime=coCursor.getString(coCursor.getColumnIndex("etime"));
				model.status=coCursor.getInt(coCursor.getColumnIndex("status"));
				model.ctype=coCursor.getInt(coCursor.getColumnIndex("ctype"));
				model.style=coCursor.getInt(coCursor.getColumnIndex("style"));
				list_learnlog.add(model);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// On an error the rows read so far are dropped, and the caller receives null instead
			// of a partial list.
			list_learnlog=null;
		}
		coCursor.close();
		return list_learnlog;
	}
}
