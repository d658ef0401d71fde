/*
 * Reads and writes a local SQLite table of saved accounts. query, add and delete pass their
 * arguments unchanged to SQLiteDatabase on table muserinfo, through one private helper. The helper
 * creates the table in "dalratec.db" at schema version 1.
 */
package com.dalratec.app.dao.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地保存的帐号表 muserinfo(id, account, password, status, last_date)
 */
public class MUserinfoDAOImpl {
	private static final String TABLE = "muserinfo";
	private final DBHelper helper;

	public MUserinfoDAOImpl(Context context) {
		// Uses the application context so the helper holds no Activity.
		helper = new DBHelper(context.getApplicationContext());
	}

	public Cursor query(String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		// The caller owns the returned Cursor and must close it.
		return helper.getReadableDatabase().query(TABLE, columns, selection,
				selectionArgs, groupBy, having, orderBy);
	}

	public long add(ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, or -1 on error.
		return helper.getWritableDatabase().insert(TABLE, null, values);
	}

	public int delete(String whereClause, String[] whereArgs) {
		// Returns the number of rows removed; a null whereClause deletes every row.
		return helper.getWritableDatabase().delete(TABLE, whereClause, whereArgs);
	}

	private static class DBHelper extends SQLiteOpenHelper {
		DBHelper(Context context) {
			super(context, "dalratec.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// last_date is filled by SQLite with the current UTC timestamp text when an insert
			// omits it.
			db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, account TEXT,"
					+ " password TEXT, status INTEGER, last_date TEXT DEFAULT CURRENT_TIMESTAMP)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
