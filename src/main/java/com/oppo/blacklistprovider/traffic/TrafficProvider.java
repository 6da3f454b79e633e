/*
 * Exposes the five traffic tables as a ContentProvider under the authority
 * com.oppo.provider.traffic. The first path segment of a URI picks the table, and each operation
 * is forwarded to the matching TrafficDBHelper method. onCreate builds the single TrafficDBHelper
 * over the shared SaferDatabaseHelper, and the other methods rely on it being set. Insert, update
 * and delete each send a change notification on the request URI after the write, whatever its
 * outcome, while query sends none.
 */
package com.oppo.blacklistprovider.traffic;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.oppo.blacklistprovider.SaferDatabaseHelper;

public class TrafficProvider extends ContentProvider {
    private final static String TAG = "TrafficProvider";
    private final static boolean DEBUG = true;

    /**
     * Passed to TrafficDBHelper as an SQLiteOpenHelper, so both objects work on one database.
     */
    private SaferDatabaseHelper mDbHelper;
    private TrafficDBHelper mTrafficDBHelper;

    private static final String AUTHORITY = "com.oppo.provider.traffic";

    private static final String ALL_DAY_RECORD_TABLE = "ALLDAYRECORD";
    private static final String ALL_MONTH_RECORD_TABLE = "ALLMONTHRECORD";
    private static final String SINGLE_DAY_RECORD_TABLE = "SINGLEDAYRECORD";
    private static final String FIREWALL_TABLE = "FIREWALL";
    private static final String TRAFFIC_SETTING_TABLE = "TRAFFICSETTING";

    /**
     * Codes returned by sUriMatcher. Each table has a collection code ending in 00 and a row-id
     * code ending in 01.
     */
    private static final int ALLDAYRECORD = 100;
    private static final int ALLDAYRECORD_ID = 101;
    private static final int ALLMONTHRECORD = 200;
    private static final int ALLMONTHRECORD_ID = 201;
    private static final int SINGLEDAYRECORD = 300;
    private static final int SINGLEDAYRECORD_ID = 301;
    private static final int FIREWALL = 400;
    private static final int FIREWALL_ID = 401;
    private static final int TRAFFICSETTING = 500;
    private static final int TRAFFICSETTING_ID = 501;

    /**
     * match returns NO_MATCH, which is -1, for any URI not registered below, and every switch
     * sends that value to default.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, ALL_DAY_RECORD_TABLE, ALLDAYRECORD);
        sUriMatcher.addURI(AUTHORITY, ALL_DAY_RECORD_TABLE + "/#", ALLDAYRECORD_ID);
        sUriMatcher.addURI(AUTHORITY, ALL_MONTH_RECORD_TABLE, ALLMONTHRECORD);
        sUriMatcher.addURI(AUTHORITY, ALL_MONTH_RECORD_TABLE + "/#", ALLMONTHRECORD_ID);
        sUriMatcher.addURI(AUTHORITY, SINGLE_DAY_RECORD_TABLE, SINGLEDAYRECORD);
        sUriMatcher.addURI(AUTHORITY, SINGLE_DAY_RECORD_TABLE + "/#", SINGLEDAYRECORD_ID);
        sUriMatcher.addURI(AUTHORITY, FIREWALL_TABLE, FIREWALL);
        sUriMatcher.addURI(AUTHORITY, FIREWALL_TABLE + "/#", FIREWALL_ID);
        sUriMatcher.addURI(AUTHORITY, TRAFFIC_SETTING_TABLE, TRAFFICSETTING);
        sUriMatcher.addURI(AUTHORITY, TRAFFIC_SETTING_TABLE + "/#", TRAFFICSETTING_ID);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        // Only the five collection codes have cases. A row-id URI or an unknown URI reaches
        // default, so result stays 0 and no row is touched.
        switch (sUriMatcher.match(uri)) {
        case ALLDAYRECORD:
            result = mTrafficDBHelper.deleteAllDayRecordByDate(uri, selection, selectionArgs);
            break;
        case ALLMONTHRECORD:
            result = mTrafficDBHelper.deleteAllMonthRecordByDate(uri, selection, selectionArgs);
            break;
        case SINGLEDAYRECORD:
            result = mTrafficDBHelper.deleteSingleDayRecordByDate(uri, selection, selectionArgs);
            break;
        case FIREWALL:
            result = mTrafficDBHelper.deleteFireWallRecordByDate(uri, selection, selectionArgs);
            break;
        case TRAFFICSETTING:
            result = mTrafficDBHelper.deleteTrafficSettingRecordByDate(uri, selection, selectionArgs);
            break;
        default:
            break;
        }

        // Runs after every delete, even when nothing matched, so observers of this uri hear of a
        // change when no row was removed.
        notifyChange(uri);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI, so ContentResolver.getType returns null for this
        // authority.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // -1 is also the failure value from SQLiteDatabase.insert, so an unmatched URI and a
        // failed insert both end in a null Uri.
        long id = -1;
        switch (sUriMatcher.match(uri)) {
        case ALLDAYRECORD:
            id = mTrafficDBHelper.insertAllDayRecord(values);
            break;
        case ALLMONTHRECORD:
            id = mTrafficDBHelper.insertAllMonthRecord(values);
            break;
        case SINGLEDAYRECORD:
            id = mTrafficDBHelper.insertSingleDayRecord(values);
            break;
        case FIREWALL:
            id = mTrafficDBHelper.insertFireWallRecord(values);
            break;
        case TRAFFICSETTING:
            id = mTrafficDBHelper.insertTrafficSettingRecord(values);
            break;
        default:
            break;
        }

        notifyChange(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public boolean onCreate() {
        mDbHelper = SaferDatabaseHelper.getInstance(getContext());

        mTrafficDBHelper = new TrafficDBHelper(mDbHelper);

        // Returns true only when getInstance produced a helper. The TrafficDBHelper is built
        // before this check either way.
        return mDbHelper != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Stays null for a row-id or unknown URI, and the caller then receives a null cursor.
        Cursor result = null;
        switch (sUriMatcher.match(uri)) {
        case ALLDAYRECORD:
            result = mTrafficDBHelper.queryAllDayRecord(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case ALLMONTHRECORD:
            result = mTrafficDBHelper.queryAllMonthRecord(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case SINGLEDAYRECORD:
            result = mTrafficDBHelper.querySingleDayRecord(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case FIREWALL:
            result = mTrafficDBHelper.queryFireWallRecord(uri, projection, selection, selectionArgs, sortOrder);
            break;
        case TRAFFICSETTING:
            result = mTrafficDBHelper.queryTrafficSettingRecord(uri, projection, selection, selectionArgs, sortOrder);
            break;
        default:
            break;
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Holds the count of updated rows, and stays 0 when no case matches.
        int rusult = 0;

        switch (sUriMatcher.match(uri)) {
        case ALLDAYRECORD:
            rusult = mTrafficDBHelper.updateAllDayRecord(uri, values, selection, selectionArgs);
            break;
        case ALLMONTHRECORD:
            rusult = mTrafficDBHelper.updateAllMonthRecord(uri, values, selection, selectionArgs);
            break;
        case SINGLEDAYRECORD:
            rusult = mTrafficDBHelper.updateSingleDayRecord(uri, values, selection, selectionArgs);
            break;
        case FIREWALL:
            rusult = mTrafficDBHelper.updateFireWallRecord(uri, values, selection, selectionArgs);
            break;
        case TRAFFICSETTING:
            rusult = mTrafficDBHelper.updateTrafficSettingRecord(uri, values, selection, selectionArgs);
            break;
        default:
            break;
        }

        // Sends a notification as delete and insert do, including when no row changed.
        notifyChange(uri);
        return rusult;
    }

    private void notifyChange(Uri uri) {
        // The null observer argument excludes no one, so every ContentObserver registered for this
        // uri is called.
        getContext().getContentResolver().notifyChange(uri, null);
    }

}
