package com.oppo.blacklistprovider.traffic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

public class TrafficDBHelper {
    private final static String TAG = "TrafficDBHelper";
    private final static boolean DEBUG = true;

    private SQLiteOpenHelper mDbHelper;

    private static final String allDayRecordTableName = "ALLDAYRECORD";
    private static final String allMonthRecordTableName = "ALLMONTHRECORD";
    private static final String singleDayRecordTableName = "SINGLEDAYRECORD";
    private static final String fireWallTableName = "FIREWALL";
    private static final String trafficSettingTableName = "TRAFFICSETTING";

    public TrafficDBHelper(SQLiteOpenHelper dbHelper) {
        mDbHelper = dbHelper;
    }

    /**
     * AllDayRecord Table Begin
     */
    public long insertAllDayRecord(ContentValues values) {
        long id = mDbHelper.getWritableDatabase().insert(allDayRecordTableName, null, values);
        return id;
    }

    public int deleteAllDayRecordByDate(Uri uri, String selection, String[] selectionArgs){
        int delCount = mDbHelper.getWritableDatabase().delete(allDayRecordTableName, selection, selectionArgs);
        if (DEBUG) Log.d(TAG, "deleteAllDayRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int deleteAllDayRecordByDate() {

        int delCount = mDbHelper.getWritableDatabase().delete(allDayRecordTableName, null, null);
        if (DEBUG) Log.d(TAG, "deleteAllDayRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int updateAllDayRecord(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(allDayRecordTableName, values, selection,selectionArgs);
        return count;
    }

    public Cursor queryAllDayRecord(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(allDayRecordTableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insertAllMonthRecord(ContentValues values) {
        long id = mDbHelper.getWritableDatabase().insert(allMonthRecordTableName, null, values);
        return id;
    }


    public int deleteAllMonthRecordByDate(Uri uri, String selection, String[] selectionArgs){
        int delCount = mDbHelper.getWritableDatabase().delete(allMonthRecordTableName, selection, selectionArgs);
        if (DEBUG) Log.d(TAG, "deleteAllMonthRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int deleteAllMonthRecordByDate() {

        int delCount = mDbHelper.getWritableDatabase().delete(allMonthRecordTableName, null, null);
        if (DEBUG) Log.d(TAG, "deleteAllMonthRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int updateAllMonthRecord(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(allMonthRecordTableName, values, selection,selectionArgs);
        return count;
    }

    public Cursor queryAllMonthRecord(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(allMonthRecordTableName, projection, selection, selectionArgs, null, null, sortOrder);
    }
    /**
     * AllMonthRecord Table End
     */

    public long insertSingleDayRecord(ContentValues values) {
        long id = mDbHelper.getWritableDatabase().insert(singleDayRecordTableName, null, values);
        return id;
    }

    public int deleteSingleDayRecordByDate(Uri uri, String selection, String[] selectionArgs) {

        int delCount = mDbHelper.getWritableDatabase().delete(singleDayRecordTableName, selection, selectionArgs);
        if (DEBUG) Log.d(TAG, "deleteSingleDayRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int deleteSingleDayRecordByDate() {
        int delCount = mDbHelper.getWritableDatabase().delete(singleDayRecordTableName, null, null);
        if (DEBUG) Log.d(TAG, "deleteSingleDayRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int updateSingleDayRecord(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(singleDayRecordTableName, values, selection,selectionArgs);
        return count;
    }

    public Cursor querySingleDayRecord(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(singleDayRecordTableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insertFireWallRecord(ContentValues values) {
        long id = mDbHelper.getWritableDatabase().insert(fireWallTableName, null, values);
        return id;
    }

    public int deleteFireWallRecordByDate(Uri uri, String selection, String[] selectionArgs) {

        int delCount = mDbHelper.getWritableDatabase().delete(fireWallTableName, selection, selectionArgs);
        if (DEBUG) Log.d(TAG, "deleteFireWallRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int deleteFireWallRecordByDate() {

        int delCount = mDbHelper.getWritableDatabase().delete(fireWallTableName, null, null);
        if (DEBUG) Log.d(TAG, "deleteFireWallRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int updateFireWallRecord(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(fireWallTableName, values, selection, selectionArgs);
        return count;
    }

    public Cursor queryFireWallRecord(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(fireWallTableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public long insertTrafficSettingRecord(ContentValues values) {
        long id = mDbHelper.getWritableDatabase().insert(trafficSettingTableName, null, values);
        return id;
    }

    public int deleteTrafficSettingRecordByDate(Uri uri, String selection, String[] selectionArgs) {

        int delCount = mDbHelper.getWritableDatabase().delete(trafficSettingTableName, selection, selectionArgs);
        if (DEBUG) Log.d(TAG, "deleteTrafficSettingRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int deleteTrafficSettingRecordByDate() {
        int delCount = mDbHelper.getWritableDatabase().delete(trafficSettingTableName, null, null);
        if (DEBUG) Log.d(TAG, "deleteTrafficSettingRecordByDate(), delCount = " + delCount);
        return delCount;
    }

    public int updateTrafficSettingRecord(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(trafficSettingTableName, values, selection, selectionArgs);
        return count;
    }

    public Cursor queryTrafficSettingRecord(Uri uri, String[] projection,String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query(trafficSettingTableName, projection, selection, selectionArgs, null, null, sortOrder);
    }
}
