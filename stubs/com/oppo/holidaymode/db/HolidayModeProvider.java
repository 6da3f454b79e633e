/*
 * Stand-in for the provider of the phone's holiday-mode app (another app, outside code that cannot be had).
 * Its three tables, each reached as content://com.oppo.holidaymode.db.HolidayModeProvider/<table>.
 * It is the host's part: the tests and the start register it, the app's manifest does not.
 */
package com.oppo.holidaymode.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class HolidayModeProvider extends ContentProvider {

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "holidaymode.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE holidaymode_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " cts_id INTEGER, name TEXT, number TEXT)");
                db.execSQL("CREATE TABLE holidaymode_states (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT UNIQUE, value TEXT)");
                db.execSQL("CREATE TABLE holidaymode_incoming_call (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " call_number TEXT, call_first INTEGER, call_second INTEGER, call_third INTEGER,"
                        + " call_count INTEGER, call_permit TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
