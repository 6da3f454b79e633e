/*
 * Gives each of five SQLite tables the same set of calls: insert, a filtered delete, an unfiltered
 * delete, update and query. Every call opens the database through the SQLiteOpenHelper handed to
 * the constructor and passes its arguments straight to SQLiteDatabase, returning SQLite's row id,
 * row count or cursor unchanged. Because the caller supplies that helper, this class shares one
 * database with whoever built it, such as TrafficProvider in this package. The class holds no
 * state besides the helper, so calls may come in any order.
 */
package com.oppo.blacklistprovider.traffic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class TrafficDBHelper {
    private final static String TAG = "TrafficDBHelper";
    /**
     * When true, each delete writes its row count to the debug log under TAG.
     */
    private final static boolean DEBUG = true;

    /**
     * getWritableDatabase opens or creates the database on first use, which may run the helper's
     * onCreate or onUpgrade. The first call of any method here can therefore be slow, and it
     * throws SQLiteException if the file cannot be opened.
     */
    private SQLiteOpenHelper mDbHelper;

    /**
     * These strings must match the table names in the schema that the supplied helper creates, and
     * the path segments that TrafficProvider registers for the same tables.
     */
    private static final String ALL_DAY_RECORD_TABLE = "ALLDAYRECORD";
    private static final String ALL_MONTH_RECORD_TABLE = "ALLMONTHRECORD";
    private static final String SINGLE_DAY_RECORD_TABLE = "SINGLEDAYRECORD";
    private static final String FIREWALL_TABLE = "FIREWALL";
    private static final String TRAFFIC_SETTING_TABLE = "TRAFFICSETTING";

    public TrafficDBHelper(SQLiteOpenHelper dbHelper) {
        mDbHelper = dbHelper;
    }

    /**
     * AllDayRecord Table Begin
     */
    public long insertAllDayRecord(ContentValues values) {
        // Returns the new row id, or -1 when SQLite reports an error such as a constraint failure.
        // With a null nullColumnHack, an empty values set also fails, because SQL cannot insert a
        // row that names no column.
        long id = mDbHelper.getWritableDatabase().insert(ALL_DAY_RECORD_TABLE, null, values);
        return id;
    }

    public int deleteAllDayRecordByDate(Uri uri, String selection, String[] selectionArgs){
        // selection is a WHERE clause without the keyword, and its ? marks are bound in order from
        // selectionArgs. For example, "col=?" with {"3"} removes only the rows whose col is 3,
        // while a null selection removes every row.
        int delCount = mDbHelper.getWritableDatabase().delete(ALL_DAY_RECORD_TABLE, selection, selectionArgs);
        if (DEBUG) Log.d(TAG, "deleteAllDayRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int deleteAllDayRecordByDate() {

        // A null where clause and null arguments remove every row in the table. The overload above
        // filters instead.
        int delCount = mDbHelper.getWritableDatabase().delete(ALL_DAY_RECORD_TABLE, null, null);
        if (DEBUG) Log.d(TAG, "deleteAllDayRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int updateAllDayRecord(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only the columns present in values change. The count is the number of rows matched by
        // selection, and a null selection updates every row.
        int count = mDbHelper.getWritableDatabase().update(ALL_DAY_RECORD_TABLE, values, selection,selectionArgs);
        return count;
    }

    public Cursor queryAllDayRecord(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder) {
        // The caller owns the returned cursor and must close it.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // groupBy and having are null, so rows come back ungrouped. A null projection returns all
        // columns, and a null sortOrder leaves the order to SQLite.
        return db.query(ALL_DAY_RECORD_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insertAllMonthRecord(ContentValues values) {
        // Returns -1 on failure, like the other inserts, which TrafficProvider turns into a null
        // Uri.
        long id = mDbHelper.getWritableDatabase().insert(ALL_MONTH_RECORD_TABLE, null, values);
        return id;
    }


    public int deleteAllMonthRecordByDate(Uri uri, String selection, String[] selectionArgs){
        int delCount = mDbHelper.getWritableDatabase().delete(ALL_MONTH_RECORD_TABLE, selection, selectionArgs);
        if (DEBUG) Log.d(TAG, "deleteAllMonthRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int deleteAllMonthRecordByDate() {

        // Empties the month table entirely.
        int delCount = mDbHelper.getWritableDatabase().delete(ALL_MONTH_RECORD_TABLE, null, null);
        if (DEBUG) Log.d(TAG, "deleteAllMonthRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int updateAllMonthRecord(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(ALL_MONTH_RECORD_TABLE, values, selection,selectionArgs);
        return count;
    }

    public Cursor queryAllMonthRecord(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(ALL_MONTH_RECORD_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }
    /**
     * AllMonthRecord Table End
     */

    public long insertSingleDayRecord(ContentValues values) {
        // An empty values set fails here too, returning -1, because nullColumnHack is null.
        long id = mDbHelper.getWritableDatabase().insert(SINGLE_DAY_RECORD_TABLE, null, values);
        return id;
    }

    public int deleteSingleDayRecordByDate(Uri uri, String selection, String[] selectionArgs) {

        int delCount = mDbHelper.getWritableDatabase().delete(SINGLE_DAY_RECORD_TABLE, selection, selectionArgs);
        if (DEBUG) Log.d(TAG, "deleteSingleDayRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int deleteSingleDayRecordByDate() {
        // Removes every row of the single-day table; no filter can be passed.
        int delCount = mDbHelper.getWritableDatabase().delete(SINGLE_DAY_RECORD_TABLE, null, null);
        if (DEBUG) Log.d(TAG, "deleteSingleDayRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int updateSingleDayRecord(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(SINGLE_DAY_RECORD_TABLE, values, selection,selectionArgs);
        return count;
    }

    public Cursor querySingleDayRecord(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(SINGLE_DAY_RECORD_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insertFireWallRecord(ContentValues values) {
        // Same insert path as the record tables, with a row id or -1.
        long id = mDbHelper.getWritableDatabase().insert(FIREWALL_TABLE, null, values);
        return id;
    }

    public int deleteFireWallRecordByDate(Uri uri, String selection, String[] selectionArgs) {

        int delCount = mDbHelper.getWritableDatabase().delete(FIREWALL_TABLE, selection, selectionArgs);
        if (DEBUG) Log.d(TAG, "deleteFireWallRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int deleteFireWallRecordByDate() {

        // Clears the firewall table completely.
        int delCount = mDbHelper.getWritableDatabase().delete(FIREWALL_TABLE, null, null);
        if (DEBUG) Log.d(TAG, "deleteFireWallRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int updateFireWallRecord(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // selection and selectionArgs decide which firewall rows receive the new values.
        int count = mDbHelper.getWritableDatabase().update(FIREWALL_TABLE, values, selection, selectionArgs);
        return count;
    }

    public Cursor queryFireWallRecord(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // The returned cursor must be closed by the caller.
        return db.query(FIREWALL_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insertTrafficSettingRecord(ContentValues values) {
        // Returns -1 when SQLite rejects the row.
        long id = mDbHelper.getWritableDatabase().insert(TRAFFIC_SETTING_TABLE, null, values);
        return id;
    }

    public int deleteTrafficSettingRecordByDate(Uri uri, String selection, String[] selectionArgs) {

        int delCount = mDbHelper.getWritableDatabase().delete(TRAFFIC_SETTING_TABLE, selection, selectionArgs);
        if (DEBUG) Log.d(TAG, "deleteTrafficSettingRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int deleteTrafficSettingRecordByDate() {
        // Removes every traffic setting row.
        int delCount = mDbHelper.getWritableDatabase().delete(TRAFFIC_SETTING_TABLE, null, null);
        if (DEBUG) Log.d(TAG, "deleteTrafficSettingRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int updateTrafficSettingRecord(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A null selection would overwrite every settings row with values.
        int count = mDbHelper.getWritableDatabase().update(TRAFFIC_SETTING_TABLE, values, selection, selectionArgs);
        return count;
    }

    public Cursor queryTrafficSettingRecord(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        // With null groupBy and having, the rows come back ungrouped; the caller closes the
        // cursor.
        return db.query(TRAFFIC_SETTING_TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }
}
