/*
 * Opens the app's SQLite file through SQLiteOpenHelper. When the file is first created, onCreate
 * builds the TransferItem and TransferTask tables that TransferDao reads and writes, plus a
 * LearningLog table that TransferDao never touches.
 */
package com.alvilix.transfer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TransferDatabase extends SQLiteOpenHelper
{

	public TransferDatabase(Context context, String name, int version){
		
		// A null factory makes SQLite use its default cursor.
		super(context, name, null, version);
		
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			// IF NOT EXISTS lets each statement run against an existing table without failing; the
			// primary keys allow one row per file and one row per course.
			db.execSQL("CREATE TABLE " + 
				" IF NOT EXISTS TransferItem(" +
				" courseid VARCHAR(8)," +
				" fileid INT," +
				" url VARCHAR(1024)," +
				" filename VARCHAR(512)," +
				" status INT," +
				" done INT," +
				" totalsize LONG," +
				" PRIMARY KEY(courseid, fileid))");
			db.execSQL("CREATE TABLE " + 
				" IF NOT EXISTS TransferTask(" +
				" courseid VARCHAR(8),"+
				" jsname VARCHAR(1024),"+
				" type INT,"+
				" status INT,"+
				"PRIMARY KEY(courseid))");
			db.execSQL("CREATE TABLE " + 
					" IF NOT EXISTS LearningLog(" +
					" sid INTEGER," +
					"courseid VARCHAR(8)," +
					" stuid VARCHAR(18)," +
					"cname VARCHAR(256)," +
					"duration int," +
					"ctype INT," +					
					"btime VARCHAR(20)," +
					"etime VARCHAR(20)," +
					"status INT," +
					"style INT," +					
					"PRIMARY KEY(sid))");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();			
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		
		
	}

}
