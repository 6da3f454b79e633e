/*
 * Keeps the SDK's user keywords, user marks keyed by number, and local and network hit counters in
 * one SQLite file behind a process-wide singleton. init must run before any other call, because it
 * creates the helper and opens mDb, which every query uses. All data methods synchronize on the
 * instance, so calls from several threads run one at a time.
 */
package com.evrovan.hmt.sdk.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * sdk本地数据库：用户关键字、用户标记、命中统计
 */
public final class LocalDatabase {

	private static final String DB_NAME = "hmt_local.db";
	private static LocalDatabase instance;

	private SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDb;

	private LocalDatabase() {
	}

	public static synchronized LocalDatabase getInstance() {
		if (instance == null) {
			instance = new LocalDatabase();
		}
		return instance;
	}

	public synchronized void init(Context context) {
		if (mHelper == null) {
			// Created only on the first init; later calls just reopen the database. The helper
			// gets the application context, not the caller's.
			mHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE keyword (_id INTEGER PRIMARY KEY AUTOINCREMENT, word TEXT UNIQUE)");
					db.execSQL("CREATE TABLE user_mark (number TEXT PRIMARY KEY, content TEXT)");
					db.execSQL("CREATE TABLE hit (name TEXT PRIMARY KEY, count INTEGER)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		refresh();
	}

	/** 重新打开数据库（被关闭后） */
	public synchronized void refresh() {
		if (mDb == null || !mDb.isOpen()) {
			// On first use of the file, getWritableDatabase runs onCreate, which creates the three
			// tables.
			mDb = mHelper.getWritableDatabase();
		}
	}

	public synchronized void addKeyWord(String keyWord) {
		ContentValues values = new ContentValues();
		values.put("word", keyWord);
		// A word already stored is left as is, because the UNIQUE column plus CONFLICT_IGNORE
		// turns a repeat into a no-op.
		mDb.insertWithOnConflict("keyword", null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public synchronized void deleteKeyWord(String keyWord) {
		mDb.delete("keyword", "word = ?", new String[] { keyWord });
	}

	public synchronized List getAllKeyWord() {
		List<String> words = new ArrayList<String>();
		// Ordered by _id, so words come back in the order they were first added.
		Cursor c = mDb.query("keyword", new String[] { "word" }, null, null, null, null, "_id");
		while (c.moveToNext()) {
			words.add(c.getString(0));
		}
		c.close();
		return words;
	}

	/**
	 * Returns null when the number has no mark; the number must be given in the same form it was
	 * stored under.
	 */
	public synchronized String getUserMark(String number) {
		String mark = null;
		Cursor c = mDb.query("user_mark", new String[] { "content" }, "number = ?",
				new String[] { number }, null, null, null);
		if (c.moveToFirst()) {
			mark = c.getString(0);
		}
		c.close();
		return mark;
	}

	public synchronized Map getAllUserMarks() {
		Map<String, String> marks = new HashMap<String, String>();
		Cursor c = mDb.query("user_mark", new String[] { "number", "content" }, null, null, null, null, null);
		while (c.moveToNext()) {
			marks.put(c.getString(0), c.getString(1));
		}
		c.close();
		return marks;
	}

	public synchronized boolean insertUserMark(String number, String content) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("content", content);
		// CONFLICT_REPLACE overwrites an existing mark for the number; the result is false only
		// when the insert reports -1.
		return mDb.insertWithOnConflict("user_mark", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
	}

	public synchronized boolean deleteUserMark(String number) {
		// True only if a row for the number existed and was removed.
		return mDb.delete("user_mark", "number = ?", new String[] { number }) > 0;
	}

	public void recordLocalHit() {
		recordHit("local");
	}

	public void recordNetHit() {
		recordHit("net");
	}

	private synchronized void recordHit(String name) {
		// Creating the row at 0 first lets the UPDATE always find it, so the first hit leaves
		// count 1 and each later hit adds one.
		mDb.execSQL("INSERT OR IGNORE INTO hit (name, count) VALUES (?, 0)", new Object[] { name });
		mDb.execSQL("UPDATE hit SET count = count + 1 WHERE name = ?", new Object[] { name });
	}
}
