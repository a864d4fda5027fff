/*
 * SQLite helper for the message table in message.db, at schema version 1. add inserts rows; query
 * pages through them by mid in either direction from an anchor; set_isread flags one row as read.
 * Rows are never deleted or changed here except for the read flag.
 */
package com.alvilix.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The system messages in a local SQLite database; a message's mid grows with its arrival.
 */
public class MessageManager extends SQLiteOpenHelper {
	/**
	 * The only style value query checks; any other value means "older".
	 */
	public static final int STYLE_NEWER = 0;

	public MessageManager(Context context) {
		super(context, "message.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps mids from being reused, so a larger mid always means a later insert.
		// isread defaults to 0, so add never sets it.
		db.execSQL("CREATE TABLE message (mid INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL, "
				+ "time INTEGER NOT NULL, isread INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stores a message that has arrived; returns its mid. */
	public long add(String content, long time) {
		ContentValues values = new ContentValues();
		values.put("content", content);
		values.put("time", time);
		// insert returns -1 when the row cannot be stored.
		return getWritableDatabase().insert("message", null, values);
	}

	/**
	 * Up to count messages: with anchor -1 the newest, newest first; style 0 those newer than the
	 * anchor, oldest first (the caller puts each at the top); any other style those older than the
	 * anchor, newest first.
	 */
	public List<MessageEntity> query(long anchor, int count, int style) {
		// Example with count 20: anchor 10 and style 0 give "mid > 10 ORDER BY mid ASC LIMIT 20",
		// i.e. 11, 12 and so on. Anchor 10 with another style gives 9, 8 and so on. Anchor -1
		// ignores style and gives the 20 highest mids, newest first.
		boolean newer = style == STYLE_NEWER && anchor >= 0;
		String where = anchor < 0 ? null : newer ? "mid > ?" : "mid < ?";
		String[] args = anchor < 0 ? null : new String[] { String.valueOf(anchor) };
		List<MessageEntity> messages = new ArrayList<MessageEntity>();
		// try-with-resources closes the cursor even if reading a column throws.
		try (Cursor cursor = getReadableDatabase().query("message", null, where, args, null, null,
				newer ? "mid ASC" : "mid DESC", String.valueOf(count))) {
			while (cursor.moveToNext()) {
				MessageEntity entity = new MessageEntity();
				entity.mid = cursor.getLong(cursor.getColumnIndexOrThrow("mid"));
				entity.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
				entity.time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
				entity.isread = cursor.getInt(cursor.getColumnIndexOrThrow("isread")) != 0;
				messages.add(entity);
			}
		}
		return messages;
	}

	public void set_isread(long mid) {
		ContentValues values = new ContentValues();
		values.put("isread", 1);
		// An unknown mid matches no row, so nothing changes.
		getWritableDatabase().update("message", values, "mid = ?", new String[] { String.valueOf(mid) });
	}
}
