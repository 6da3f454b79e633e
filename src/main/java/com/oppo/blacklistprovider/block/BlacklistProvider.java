/*
 * Serves a SQLite database of blocked-call logs, blocked-SMS logs, a blacklist, a Config table and
 * SMS keywords through the ContentProvider query, insert, update, delete and getType entry points.
 * Each entry point matches the Uri against the static sURLMatcher to pick a table name or a
 * parenthesized subquery built by BlockTableConstant, then runs it on the database from
 * mOpenHelper, which onCreate sets. Blacklist writes also store a stripped, reversed copy of the
 * number in reverse_number. A failed blacklist insert that carries a number is retried as an
 * update keyed on that column. Most writes end with notifyChange, and query cursors register the
 * request Uri so observers see those changes.
 */
package com.oppo.blacklistprovider.block;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.oppo.blacklistprovider.SaferDatabaseHelper;
import com.oppo.blacklistprovider.privacy.PrivacyConstants;

import java.util.List;

public class BlacklistProvider extends ContentProvider {
    private static final boolean DEBUG = true;
    private static final String TAG = "BlacklistProvider";

    /**
     * Browse the call records table
     */
    public static final int CALLS = 1000;
    /**
     * Matches "calls/<digits>"; only delete handles it, removing that one row by _id.
     */
    public static final int CALLS_LOG_ID = 1003;
    /**
     * Matches "calls/view_single_thread/<number>"; the last segment is the number used to build
     * the per-number subquery.
     */
    public static final int CALLS_VIEW_SINGLE_THREAD = 1001;
    public static final int CALLS_VIEW_ALL_THREAD = 1002;

    /**
     * Browse the configuration table
     */
    public static final int CONFIG = 2000;

    /**
     * Browse the blacklist table
     */
    public static final int BLACKLIST = 3000;
    /**
     * Matches "blacklist/sms_and_call_block/<number>"; query uses the last segment as the number
     * to look up.
     */
    public static final int BLACKLIST_PHONE_LOOKUP = 3001;
    /**
     * Matches "blacklist/<one segment>"; since "*" covers a single segment, three-segment lookup
     * Uris cannot fall into this code.
     */
    public static final int BLACKLIST_CONTACT_ID = 3002;


    /**
     * Same value as the contactid = -1 literal that the first branch of mergeQuery selects.
     */
    public static final long DEFAULT_CONTACT_ID = -1;

    /**
     * Browse the message interception table
     */
    public static final int FIREWALL_LOG_SMS = 4000;
    /**
     * Matches "fire_wall_log_sms/<digits>"; only delete handles it.
     */
    public static final int FIREWALL_LOG_SMS_ID = 4003;
    public static final int FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD = 4001;
    public static final int FIREWALL_LOG_SMS_VIEW_ALL_THREAD = 4002;

    /**
     * Browse interception keyword table
     */
    public static final int FIREWALL_SMS_KEYWORD = 5000;
    /**
     * Result returned when an operation fails
     */
    private final int ERROR_NUMBER = -1;
    /**
     * Equals the -1 that SQLiteDatabase.insert returns when the row is not written.
     */
    private final int INSERT_FAILURE_NUMBER = -1;

    /**
     * Built with -1 as the root code, so any Uri that fits no pattern matches as -1 and falls to
     * each switch's default branch.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(-1);

    static {
        // Every pattern shares one authority; "#" accepts only a numeric segment and "*" accepts
        // any single segment.
        sURLMatcher.addURI("com.oppo.provider.blacklist", "calls", CALLS);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "calls/#", CALLS_LOG_ID);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "calls/view_single_thread/*", CALLS_VIEW_SINGLE_THREAD);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "calls/view_all_thread", CALLS_VIEW_ALL_THREAD);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "Config", CONFIG);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "blacklist", BLACKLIST);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "blacklist/sms_and_call_block/*", BLACKLIST_PHONE_LOOKUP);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "blacklist/*", BLACKLIST_CONTACT_ID);

        sURLMatcher.addURI("com.oppo.provider.blacklist", "fire_wall_log_sms", FIREWALL_LOG_SMS);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "fire_wall_log_sms/#", FIREWALL_LOG_SMS_ID);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "fire_wall_log_sms/view_single_thread/*", FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "fire_wall_log_sms/view_all_thread", FIREWALL_LOG_SMS_VIEW_ALL_THREAD);

        sURLMatcher.addURI("com.oppo.provider.blacklist", "fire_wall_sms_key_word", FIREWALL_SMS_KEYWORD);

    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // A null helper makes onCreate return false, and every later entry point checks
        // mOpenHelper again before using it.
        mOpenHelper = SaferDatabaseHelper.getInstance(getContext());
        if (null == mOpenHelper) {
            log("create DatabaseHelper is null pointer!");
            return false;
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query(), uri = " + uri);

        Cursor cursor = null;

        if (null == mOpenHelper) {
            log("create DatabaseHelper is null pointer!");
            return cursor;
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        if (null == db) {
            log("create SQLiteDatabase is null pointer!");
            return cursor;
        }

        String groupBy = null;
        String table = null;

        // An unmatched Uri gives -1, reaches the default branch, leaves table null and so returns
        // a null cursor.
        int match = sURLMatcher.match(uri);
        switch (match) {
            case CALLS:
                table = "calls";
                break;
            case CALLS_VIEW_SINGLE_THREAD:
                // getNumberFromUri returns null for an empty last segment, so the view is only
                // built for a non-empty number.
                String recipientId = getNumberFromUri(uri, 1);
                if (TextUtils.isEmpty(recipientId)) {
                    return null;
                } else {
                    // The table argument becomes a subquery such as "(SELECT * FROM calls WHERE
                    // PHONE_NUMBERS_EQUAL(number,'123', 0))", which db.query places after FROM;
                    // the caller's selection is still applied on top of it.
                    table = BlockTableConstant.FirewallCallTableColumns.getViewSingleThread(recipientId);
                }
                break;
            case CALLS_VIEW_ALL_THREAD:
                table = BlockTableConstant.FirewallCallTableColumns.TABLE_VIEW_ALL_THREAD;
                // Grouping by both columns gives one row per distinct number and simid pair, so
                // one number seen on two SIMs yields two rows.
                groupBy = "number" + " , " + "simid";
                break;
            case CONFIG:
                table = "Config";
                break;

            case BLACKLIST:
                // mergeQuery ignores the caller's projection, selection, arguments and sort order.
                cursor = mergeQuery(db, uri);
                return cursor;

            case BLACKLIST_PHONE_LOOKUP:
                String number = uri.getLastPathSegment();
                if (TextUtils.isEmpty(number)) {
                    return null;
                }

                table = PrivacyConstants.getBlackListTablePhoneLookUp(number);
                Log.d(TAG, "BLACKLIST_PHONE_LOOKUP = " + table);
                break;

            case BLACKLIST_CONTACT_ID:
                table = "blacklist";
                Log.d(TAG, "BLACKLIST_CONTACT_ID");
                // parseId parses the last segment as a long, so a non-numeric segment accepted by
                // "*" throws NumberFormatException here.
                long contactId = ContentUris.parseId(uri);
                Log.d(TAG, "BLACKLIST_CONTACT_ID = " + contactId);
                // build query base on contactId
                selection = "contactid=  ?";
                // The caller's selection and arguments are replaced, so only the contact id
                // filters this query.
                selectionArgs = new String[1];
                selectionArgs[0] = String.valueOf(contactId);
                break;

            case FIREWALL_LOG_SMS:
                table = "fire_wall_log_sms";
                break;
            case FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD:
                String recipientId2 = getNumberFromUri(uri, 1);
                if (TextUtils.isEmpty(recipientId2)) {
                    return null;
                } else {
                    // Unlike the call single-thread branch, the caller's selection and arguments
                    // are dropped here; the subquery alone filters by address.
                    selection = null;
                    selectionArgs = null;
                    groupBy = null;
                    table = BlockTableConstant.FirewallSmsTableColumns.getViewSingleThread(recipientId2);
                }
                break;
            case FIREWALL_LOG_SMS_VIEW_ALL_THREAD:
                table = BlockTableConstant.FirewallSmsTableColumns.TABLE_VIEW_ALL_THREAD;
                // One result row per distinct address.
                groupBy = "address";
                break;

            case FIREWALL_SMS_KEYWORD:
                table = "fire_wall_sms_key_word";
                break;
            default:
                break;
        }
        Log.d(TAG, "query(), table = " + table + ", match = " + match);
        if (null == table) {
            return cursor;
        }

        cursor = db.query(table, projection, selection, selectionArgs, groupBy, null, sortOrder);
        if (null != cursor) {
            // Registering the request Uri means a later notifyChange on that same Uri tells the
            // cursor's observers to refresh.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Returns every blacklist row whose contactid is -1, plus one row per distinct other
     * contactid, joined with UNION; for example rows with contactid -1, -1, 5, 5, 7 give two
     * ungrouped rows plus one row each for 5 and 7.
     */
    private Cursor mergeQuery(SQLiteDatabase db, Uri uri) {
        Cursor cursor;
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("blacklist");

        // Null columns mean SELECT *; this branch keeps each number not tied to a contact as its
        // own row.
        String defaultQuery = qb.buildQuery(null, "contactid = -1", null, null, null, null);
        // Grouping by contactid collapses all numbers of one contact into a single row.
        String groupByQuery = qb.buildQuery(null, "contactid <> -1", "contactid", null, null, null);

        String unionQuery = qb.buildUnionQuery(new String[]{defaultQuery, groupByQuery}, null, null);

        // No argument array is passed because both selections are literal and have no
        // placeholders.
        cursor = db.rawQuery(unionQuery, null);

        if (null != cursor) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        log("mergeQuery cursor.getCount()" + cursor.getCount());

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        if (null == mOpenHelper) {
            log("create DatabaseHelper is null pointer!");
            return null;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (null == db) {
            log("create SQLiteDatabase is null pointer!");
            return null;
        }

        // getTableFromUri throws for unlisted Uris and returns null for the phone-lookup and SMS
        // single-thread patterns, so those inserts return null.
        String table = getTableFromUri(uri);
        if (null == table) {
            return null;
        }
        // support reversed number for blacklist
        String reversedNumber = "";
        // reversedNumber stays empty for other tables, which later sends a failed insert straight
        // to the null return instead of the update fallback.
        if (table.equals("blacklist")) {
            String number = initialValues.getAsString("number");
            number = PrivacyConstants.removeNumberPrefix(number);

            if (number != null) {
                // getStrippedReversed drops non-dialable characters and reverses the rest, e.g.
                // "138-0013" becomes "3100831".
                reversedNumber = PhoneNumberUtils.getStrippedReversed(number);
                Log.i("Blacklist", "insert reversedNumber:" + reversedNumber);

                // These puts change the caller's ContentValues object, so the cleaned number and
                // reverse_number also apply to the fallback update below.
                initialValues.put("number", number);
                // set reversed number
                initialValues.put("reverse_number", reversedNumber);
            }
        }
        long result = db.insert(table, null, initialValues);

        Log.d(TAG, "insert: uri = " + uri + ", result = " + result);

        // A failed insert that has a reversed number is retried as an update of rows whose
        // reverse_number equals it; only a zero count ends in null.
        if (result == INSERT_FAILURE_NUMBER) {
            if (reversedNumber.isEmpty()) {
                log("insert values failure!");
                return null;
            } else {
                // values points at the same object as initialValues, already holding the cleaned
                // number and reverse_number.
                ContentValues values = initialValues;
                String where = "reverse_number = ?";
                result = db.update(table, values, where, new String[]{reversedNumber});
                if (result <= 0) {
                    log("update values failure!");
                    return null;
                } else {
                    log("update values success!");
                }
            }

        } else {
            log("insert values success!");
        }

        notifyChange(uri);

        // The request Uri is returned unchanged; the new row id is not appended to it.
        return uri;

    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        // Every "+86" is removed from the selection text only, e.g. "number='+8613800'" becomes
        // "number='13800'"; whereArgs values are not changed.
        if (where != null && where.contains("+86")) {
            where = where.replaceAll("\\+86", "");
        }
        Log.i(TAG, "delete : where = " + where);

        // -1 is returned when no helper or database exists or the Uri maps to no table.
        int result = ERROR_NUMBER;

        if (null == mOpenHelper) {
            log("create DatabaseHelper is null pointer!");
            return result;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (null == db) {
            log("create SQLiteDatabase is null pointer!");
            return result;
        }

        String table = null;
        int match = sURLMatcher.match(uri);
        switch (match) {
            case CALLS:
                table = "calls";
                break;
            case CALLS_LOG_ID:
                // The "#" pattern guarantees a numeric last segment, and the caller's selection is
                // replaced by this _id match.
                long id = ContentUris.parseId(uri);
                where = "_id=?";
                whereArgs = new String[]{String.valueOf(id)};
                result = db.delete("calls", where, whereArgs);
                notifyChange(uri);
                return result;
            case CALLS_VIEW_SINGLE_THREAD:
                String number = getNumberFromUri(uri, 1);
                Log.d(TAG, "delete firewall log call thread: " + number);
                if (TextUtils.isEmpty(number)) {
                    // An empty number returns 0, not ERROR_NUMBER, and no change is notified.
                    return 0;
                }
                where = "number=?";
                whereArgs = new String[]{number};
                result = db.delete("calls", where, whereArgs);
                notifyChange(uri);
                return result;
            case CONFIG:
                table = "Config";
                break;

            case BLACKLIST:
                Log.d(TAG, "blacklisttable ");
                table = "blacklist";
                break;

            case FIREWALL_LOG_SMS:
                table = "fire_wall_log_sms";
                break;
            case FIREWALL_LOG_SMS_ID:
                long smsLogId = ContentUris.parseId(uri);
                where = "_id=?";
                whereArgs = new String[]{String.valueOf(smsLogId)};
                result = db.delete("fire_wall_log_sms", where, whereArgs);
                notifyChange(uri);
                return result;
            case FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD:
                String address = getNumberFromUri(uri, 1);
                Log.d(TAG, "delete firewall log sms thread: " + address);
                if (TextUtils.isEmpty(address)) {
                    return 0;
                }
                where = "address=?";
                whereArgs = new String[]{address};
                result = db.delete("fire_wall_log_sms", where, whereArgs);
                notifyChange(uri);
                return result;

            case FIREWALL_SMS_KEYWORD:
                table = "fire_wall_sms_key_word";
                break;
            default:
                break;
        }
        // The all-thread views and the blacklist lookup and contact-id patterns set no table here,
        // so they return -1.
        if (null == table) {
            return ERROR_NUMBER;
        }

        try {
            result = db.delete(table, where, whereArgs);
        } catch (SQLException e) {
            log("delete entry error!");
            // A SQLException returns 0 and skips notifyChange.
            return 0;
        }

        notifyChange(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        int result = ERROR_NUMBER;
        if (null == mOpenHelper) {
            log("create DatabaseHelper is null pointer!");
            return result;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (null == db) {
            log("create SQLiteDatabase is null pointer!");
            return result;
        }

        String table = null;
        int match = sURLMatcher.match(uri);
        switch (match) {
            case CALLS:
                table = "calls";
                break;
            case CALLS_VIEW_SINGLE_THREAD:
                // Same last-segment lookup as getNumberFromUri, except an empty result stays ""
                // and is caught by the isEmpty check.
                List<String> pathSegments = uri.getPathSegments();
                int segmentCount = pathSegments.size();
                String number = "";
                if (segmentCount >= 1) {
                    number = uri.getLastPathSegment();
                    Log.i(TAG, "query(), PHONE_LOOKUP, number: " + number);
                }
                if (TextUtils.isEmpty(number)) {
                    return 0;
                }
                table = BlockTableConstant.FirewallCallTableColumns.getViewSingleThread(number);
                result = 0;
                // Reads the _id of every row the per-number view returns, then updates each calls
                // row by id and sums the counts; this path returns without notifyChange.
                Cursor cursor = db.query(table,
                        BlockTableConstant.FirewallCallTableUpdate.project, null, null, null, null, null);
                if (null != cursor) {
                    while(cursor.moveToNext()){
                        long id = cursor.getLong(BlockTableConstant.FirewallCallTableUpdate.INDEX_ID);
                        result += db.update("calls", values,
                                "_id=" + String.valueOf(id), null);
                    }
                    cursor.close();
                }
                Log.d(TAG, "update(), count = " + result);
                return result;
            case CONFIG:
                table = "Config";
                break;

            case BLACKLIST_PHONE_LOOKUP:
                break;

            case BLACKLIST:
                table = "blacklist";
                // Only reverse_number is recomputed from the given number; unlike insert, the
                // number itself is not passed through removeNumberPrefix.
                String address = values.getAsString("number");
                if (address != null) {
                    String reversedNumber = PhoneNumberUtils.getStrippedReversed(address);
                    Log.i(TAG, "update reversedNumber:" + reversedNumber);
                    Log.i(TAG, "update where:" + where);
                    if (whereArgs != null && whereArgs.length > 0)
                        Log.i(TAG, "update where args:" + whereArgs[0]);
                    values.put("reverse_number",
                            reversedNumber);

                }

                break;

            case FIREWALL_LOG_SMS:
                table = "fire_wall_log_sms";
                break;

            case FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD:
                List<String> pathSegments2 = uri.getPathSegments();
                int segmentCount2 = pathSegments2.size();
                String number3 = "";
                if (segmentCount2 >= 1) {
                    number3 = uri.getLastPathSegment();
                    Log.i(TAG, "query(), PHONE_LOOKUP, number: " + number3);
                }
                if (TextUtils.isEmpty(number3)) {
                    return 0;
                }
                table = BlockTableConstant.FirewallSmsTableColumns.getViewSingleThread(number3);
                result = 0;
                // Same id-by-id update as the call branch, against fire_wall_log_sms, also
                // returning without notifyChange.
                Cursor cursor2 = db.query(table,
                        BlockTableConstant.FirewallSmsTableUpdate.project, null, null, null, null, null);
                if (null != cursor2) {
                    while(cursor2.moveToNext()){
                        long id = cursor2.getLong(BlockTableConstant.FirewallSmsTableUpdate.INDEX_ID);
                        result += db.update("fire_wall_log_sms", values,
                                "_id=" + String.valueOf(id), null);
                    }
                    cursor2.close();
                }
                Log.d(TAG, "update(), count = " + result);
                return result;

            case FIREWALL_LOG_SMS_VIEW_ALL_THREAD:
                // Updates the base table with the caller's selection, not the ordered view.
                table = "fire_wall_log_sms";
                break;

            case FIREWALL_SMS_KEYWORD:
                table = "fire_wall_sms_key_word";
                break;

            default:
                // Unlike query and delete, an unmatched Uri here throws instead of returning an
                // error value.
                throw new UnsupportedOperationException("The uri isn't support: " + uri);
        }
        result = db.update(table, values, where, whereArgs);
        notifyChange(uri);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Only the four thread-view patterns have a type; every other Uri yields null.
        String type = null;
        int match = sURLMatcher.match(uri);
        switch (match) {
            case CALLS_VIEW_SINGLE_THREAD:
                type = "vnd.android.cursor.item/fire_wall_log_call";
                break;
            case CALLS_VIEW_ALL_THREAD:
                type = "vnd.android.cursor.dir/fire_wall_log_call";
                break;
            case FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD:
                type = "vnd.android.cursor.item/fire_wall_log_sms";
                break;
            case FIREWALL_LOG_SMS_VIEW_ALL_THREAD:
                type = "vnd.android.cursor.dir/fire_wall_log_sms";
                break;
        }
        return type;
    }


    private void log(String string) {
        Log.i(TAG, "info:" + string);
    }

    /**
     * Returns the last path segment when the Uri has at least minible segments, else null; an
     * empty segment also becomes null, e.g. "calls/view_single_thread/123" with minible 1 gives
     * "123".
     */
    private String getNumberFromUri(Uri uri, int minible) {
        String number = "";
        List<String> pathSegments = uri.getPathSegments();
        int segmentCount = pathSegments.size();
        if (segmentCount >= minible) {
            number = uri.getLastPathSegment();
            Log.i(TAG, "query(), PHONE_LOOKUP, number: " + number);
        }
        Log.d(TAG, "getNumberFromUri, number: " + number);
        if (TextUtils.isEmpty(number)) {
            number = null;
        }
        return number;
    }

    /**
     * Maps a Uri to a writable base table for insert; a null Uri returns null and an unlisted
     * match throws.
     */
    private String getTableFromUri(Uri uri) {
        String table = null;
        if (null == uri) {
            return table;
        }
        int match = sURLMatcher.match(uri);
        switch (match) {
            case CALLS:
                table = "calls";
                break;
            case CONFIG:
                table = "Config";
                break;

            case BLACKLIST:
                table = "blacklist";
                break;

            case BLACKLIST_PHONE_LOOKUP:
                break;

            case FIREWALL_LOG_SMS:
                table = "fire_wall_log_sms";
                break;
            case FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD:
                break;
            case FIREWALL_SMS_KEYWORD:
                table = "fire_wall_sms_key_word";
                break;
            default:
                throw new UnsupportedOperationException("The uri isn't support: " + uri);
        }
        return table;
    }
    /**
     * Notifies observers registered for this Uri or one it descends from, which includes cursors
     * set up by query.
     */
    private void notifyChange(Uri uri){
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
