/*
 * Serves the app's call and SMS block data through a ContentProvider: blocked-number and SMS
 * whitelist entries, logs of blocked calls and messages, a config table, and number marks. Every
 * public method matches the URI against the shared sURLMatcher and maps the route to a table, a
 * view built from the number in the path, or special handling. The SOGOU_ITEM route works
 * differently from the others. It keeps per-number user marks in a local table, with marknumber
 * "1" meaning added and "-1" meaning removed, and layers them over lookups from HmtSdkManager.
 * onCreate must have produced the open helper; otherwise every call returns its failure value.
 */
package com.oppo.blacklist.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.oppo.blacklist.R;
import com.oppo.blacklist.utils.BlockUtils;
import com.evrovan.hmt.sdk.manager.HMTNumber;
import com.evrovan.hmt.sdk.manager.HmtSdkManager;

import java.util.List;

/**
 * The SOGOU_ITEM and SOGOU routes are checked before each method's main switch, so their special
 * handling always wins over the generic table code.
 */
public class BlacklistProvider extends ContentProvider {
    
    private static final boolean DEBUG = false;
    private static final String TAG = "BlacklistProvider";
    
    // URI matcher
    private static final UriMatcher sURLMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    /**
     * Marks rows entered by hand rather than linked to a contact; the merge queries return these
     * rows one by one and collapse the others by contact ID.
     */
    public static final long DEFAULT_CONTACT_ID = -1;

    //------------------------------------------------------------------
    // URI matcher IDs:
    //------------------------------------------------------------------
    public static final int CALLS = 1000;
    /**
     * The view routes carry a phone number as the last path segment and act on every row for that
     * number.
     */
    public static final int CALLS_VIEW_SINGLE_THREAD = 1001;
    public static final int CALLS_VIEW_ALL_THREAD = 1002;
    public static final int CALLS_LOG_ID = 1003;

    public static final int CONFIG = 2000;

    public static final int BLACKLIST = 3000;
    public static final int BLACKLIST_PHONE_LOOKUP = 3001;
    public static final int BLACKLIST_CONTACT_ID = 3002;
    /**
     * Callers must use the registered path text exactly as written in the static block, or the URI
     * will not match this route.
     */
    public static final int OPPO_QUERY_BLACKLIST_AS_SELECTION = 3003;

    public static final int FIREWALL_LOG_SMS = 4000;
    public static final int FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD = 4001;
    public static final int FIREWALL_LOG_SMS_VIEW_ALL_THREAD = 4002;
    public static final int FIREWALL_LOG_SMS_ID = 4003;

    public static final int FIREWALL_SMS_KEYWORD = 5000;

    /**
     * SOGOU triggers an SDK data update, SOGOU_ITEM reads and toggles marks for one number, and
     * SOGOU_USER_MARK exposes the raw mark table.
     */
    public static final int SOGOU = 6000;
    public static final int SOGOU_ITEM = 6001;
    public static final int SOGOU_USER_MARK = 6002;

    public static final int SMSWHITELIST = 7000;
    public static final int SMSWHITELIST_NUMBER_LOOKUP = 7001;
    public static final int DEFAULT_SMSWHITELIST_NUMBER_LOOKUP = 7002;

    static {
        // In UriMatcher, "#" matches only digits and "*" matches any one segment. So "calls/5"
        // resolves to CALLS_LOG_ID, while "calls/abc" matches no route and gets each method's
        // unmatched-URI handling.
        sURLMatcher.addURI("com.oppo.provider.blacklist", "calls", CALLS);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "calls/#", CALLS_LOG_ID);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "calls/view_single_thread/*", CALLS_VIEW_SINGLE_THREAD);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "calls/view_all_thread", CALLS_VIEW_ALL_THREAD);

        sURLMatcher.addURI("com.oppo.provider.blacklist", "Config", CONFIG);

        sURLMatcher.addURI("com.oppo.provider.blacklist", "blacklist", BLACKLIST);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "blacklist/sms_and_call_block/*", BLACKLIST_PHONE_LOOKUP);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "blacklist/*", BLACKLIST_CONTACT_ID);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "oppo_query_blacklist_as_selelction",
                OPPO_QUERY_BLACKLIST_AS_SELECTION);

        sURLMatcher.addURI("com.oppo.provider.blacklist", "fire_wall_log_sms", FIREWALL_LOG_SMS);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "fire_wall_log_sms/#", FIREWALL_LOG_SMS_ID);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "fire_wall_log_sms/view_single_thread/*",
                FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "fire_wall_log_sms/view_all_thread", 
                FIREWALL_LOG_SMS_VIEW_ALL_THREAD);

        sURLMatcher.addURI("com.oppo.provider.blacklist", "sogou", SOGOU);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "sogou/item", SOGOU_ITEM);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "sogou_user_mark", SOGOU_USER_MARK);

        sURLMatcher.addURI("com.oppo.provider.blacklist", "sms_whitelist", SMSWHITELIST);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "sms_whitelist/number/*", SMSWHITELIST_NUMBER_LOOKUP);
        sURLMatcher.addURI("com.oppo.provider.blacklist", "default_sms_whitelist/number/*",
                           DEFAULT_SMSWHITELIST_NUMBER_LOOKUP);
    }
    
    // Database
    private SQLiteOpenHelper mOpenHelper;
    
    /**
     * The value SQLiteDatabase.insert returns when a row could not be inserted. delete also
     * returns it for URIs that map to no table.
     */
    private final int ERROR_NUMBER = -1;
    
    /**
     * Compared with the row ID from inserts into the mark table; any other value counts as
     * success.
     */
    private final int INSERT_FAILURE_NUMBER = -1;

    /**
     * The SDK manager is only initialised once the database helper exists. The SOGOU_ITEM query
     * re-initialises it later if needed.
     */
    @Override
    public boolean onCreate() {
        boolean result = true;
        mOpenHelper = SaferDatabaseHelper.getInstance(getContext());
        if (null == mOpenHelper) {
            log("create DatabaseHelper is null pointer!");
            result = false;
        } else {
            HmtSdkManager.getInstance().init(getContext());
        }
        return result;
    }

    /**
     * Returns null rather than throwing for missing helpers, empty numbers and unmatched URIs, so
     * callers must null-check the cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if (mOpenHelper == null) {
            log("create DatabaseHelper is null pointer!");
            return cursor;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        if (null == db) {
            log("create SQLiteDatabase is null pointer!");
            return cursor;
        }

        // Mark lookup, resolved in three steps. A local "1" mark is returned directly. A local
        // "-1" mark suppresses any result. Otherwise the SDK's local data answers, through a
        // one-row cursor built below.
        if (SOGOU_ITEM == sURLMatcher.match(uri)) {
            // the selection carries the number to look up
            String number = BlacklistConstDefine.removeNumberPrefix(selection);
            Log.i(TAG, "selection=" + selection);
            try {
                // The number is embedded as an escaped SQL literal. For example,
                // removeNumberPrefix output 12345 becomes number = '12345' and marknumber = '1'.
                cursor = db.query("sogou_user_mark", null, "number = " + DatabaseUtils.sqlEscapeString(String.valueOf(number)) + " and marknumber = '" + "1" + "'",
                        selectionArgs, null, null, sortOrder);
                if ((null != cursor) && (cursor.getCount() > 0)) {
                    return cursor;
                } else {
                    if (null != cursor) {
                        cursor.close();
                    }
                    // A "-1" row is the marker that delete leaves when the user removes a mark the
                    // local table did not hold. Returning null here hides the SDK's mark for that
                    // number.
                    cursor = db.query("sogou_user_mark", null, "number = " + DatabaseUtils.sqlEscapeString(String.valueOf(number)) + " and marknumber = '" + "-1" + "'",
                            selectionArgs, null, null,sortOrder);
                    if ((null != cursor) && (cursor.getCount() > 0)) {
                        cursor.close();
                        return null;
                    } else if (null != cursor) {
                        cursor.close();
                    }
                }
            } catch(SQLException e) {
                e.printStackTrace();
                return null;
            }
            // SDK failures are caught and leave hmtNumber null, so the caller just gets no result
            // instead of an exception.
            HMTNumber hmtNumber = null;
            try {
                if(!(HmtSdkManager.getInstance().isInit())) {
                    HmtSdkManager.getInstance().init(getContext());
                }
                hmtNumber = HmtSdkManager.getInstance().checkNumberFromLocal(number);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The network check runs on its own thread so the query is not blocked. Its
                // outcome does not affect the cursor returned by this call.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (BlockUtils.checkUpdateStrangers(getContext())) {
                                HmtSdkManager.getInstance().checkNumberFromNet(number);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // No local SDK entry for the number means no row, and the method returns null, not an
            // empty cursor.
            if (hmtNumber == null) {
                return null;
            }
            Log.i(TAG, "number=" + hmtNumber.getNumber() + "; type=" + hmtNumber.getType() +
                  "; markcontent=" + hmtNumber.getMarkContent() + "; marknumber=" + hmtNumber.getMarkNumber());
            String[] columns = new String[]{"number","type","markcontent","marknumber"};
            // Columns match those of the mark table, so callers read SDK results and stored user
            // marks the same way.
            MatrixCursor markCursor = new MatrixCursor(columns,1);
            markCursor.addRow(new Object[]{hmtNumber.getNumber(),hmtNumber.getType(),hmtNumber.getMarkContent(),hmtNumber.getMarkNumber()});
            return markCursor;
        }

        String table = null;
        String groupBy = null;
        int matchType = sURLMatcher.match(uri);
        // Each case sets the table and, where needed, the group-by for one shared db.query call at
        // the end. Cases that build their own cursor return early.
        switch (matchType) {
            case CALLS:
                table = "calls";
                break;

            case CALLS_VIEW_SINGLE_THREAD:
                // getNumberFromUri returns null for an empty last segment, and the query then
                // returns null without touching the database.
                String callsNumber = getNumberFromUri(uri, 1);
                if (TextUtils.isEmpty(callsNumber)) {
                    return null;
                }
                table = BlacklistConstDefine.getViewSingleCallsThread(callsNumber);
                break;

            case CALLS_VIEW_ALL_THREAD:
                // Grouping the date-ordered subquery by number collapses the log to one row per
                // number, giving one row per call thread.
                table = "(SELECT * FROM calls ORDER BY date)";
                groupBy = "number";
                break;

            case CONFIG:
                table = "Config";
                break;

            case BLACKLIST:
                // Blacklist reads go through the contact-ID merge, which ignores the caller's
                // projection and selection.
                return mergeQuery(db, uri, sortOrder);

            case BLACKLIST_PHONE_LOOKUP:
                String blacklistNumber = uri.getLastPathSegment();
                if (TextUtils.isEmpty(blacklistNumber)) {
                    return null;
                }
                // The table here is an expression built by BlacklistConstDefine from the number.
                // Caller selection and projection are still applied to it.
                table = BlacklistConstDefine.getBlackListTablePhoneLookUp(blacklistNumber);
                break;

            case BLACKLIST_CONTACT_ID:
                table = "blacklist";
                // The caller's selection is replaced. For example, "blacklist/42" gives contactid
                // = 42. A non-numeric segment makes ContentUris.parseId throw
                // NumberFormatException.
                long contactId = ContentUris.parseId(uri);
                selection = "contactid=  ?";
                selectionArgs = new String[1];
                selectionArgs[0] = String.valueOf(contactId);
                break;

            case OPPO_QUERY_BLACKLIST_AS_SELECTION:
                table = "blacklist";
                break;

            case FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD:
                String address = getNumberFromUri(uri, 1);
                if (TextUtils.isEmpty(address)) {
                    return null;
                }
                // The view built from the address already limits rows to one thread, so the
                // caller's filters are cleared.
                table = BlacklistConstDefine.getViewSingleSmsThread(address);

                /*
                 * No selection or group by clause is needed here.
                 */
                selection = null;
                selectionArgs = null;
                groupBy = null;
                break;

            case FIREWALL_LOG_SMS_VIEW_ALL_THREAD:
                // Same thread grouping as for calls, keyed on the SMS address column.
                table = "(SELECT * FROM fire_wall_log_sms ORDER BY date)";
                groupBy = "address";
                break;

            case FIREWALL_LOG_SMS:
                table = "fire_wall_log_sms";
                break;

            case SOGOU_USER_MARK:
                table = "sogou_user_mark";
                break;

            case SMSWHITELIST_NUMBER_LOOKUP:
                String whitelistNumber = uri.getLastPathSegment();
                if (TextUtils.isEmpty(whitelistNumber)) {
                    return null;
                }

                table = BlacklistConstDefine.getSmsWhiteListTableNumberLookUp(whitelistNumber);
                break;

            case DEFAULT_SMSWHITELIST_NUMBER_LOOKUP:
                String defaultWhitelistNumber = uri.getLastPathSegment();
                if (TextUtils.isEmpty(defaultWhitelistNumber)) {
                    return null;
                }

                table = BlacklistConstDefine.getDefaultSmsWhiteListTableNumberLookUp(defaultWhitelistNumber);
                break;

            case SMSWHITELIST:
                // Whitelist reads go through the same contact-ID merge as the blacklist, on the
                // whitelist table.
                return smsWhiteListMergeQuery(db, uri, sortOrder);

            default:
                return null;
        }

        // Every case that reaches this point sets a table, so this is a guard rather than a
        // reachable branch.
        if (null == table) {
            return cursor;
        }
        cursor = db.query(table, projection, selection, selectionArgs, groupBy, null, sortOrder);
        if (null != cursor) {
            // Ties the cursor to the request URI so notifyChange calls from insert, delete and
            // update refresh observers of it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /*
     * The method will query the custom user defined record as default data and
     * the phone number's record as custom data
     * 
     * @param db
     * @param uri
     * @param sortOrder
     * @return result result=default+custom+...
     */
    private Cursor mergeQuery(SQLiteDatabase db, Uri uri, String sortOrder) {

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("blacklist");

        // The first arm returns every row with contactid -1. The second keeps one row per other
        // contact ID, with SQLite choosing which row's columns are shown. For contact IDs -1, -1,
        // 5, 5 and 7, the union has four rows.
        String defaultQuery = sqLiteQueryBuilder.buildQuery(null,
                "contactid" + " = " + DEFAULT_CONTACT_ID, null, null, null,
                null);
        String groupByQuery = sqLiteQueryBuilder.buildQuery(null,
                "contactid" + " <> " + DEFAULT_CONTACT_ID,
                "contactid", null, null, null);

        // sortOrder is applied to the whole union, not to either arm.
        String unionQuery = sqLiteQueryBuilder.buildUnionQuery(new String[] {
                defaultQuery, groupByQuery
        }, sortOrder, null);

        // The built SQL carries no placeholders, so no bind arguments are passed.
        Cursor cursor = db.rawQuery(unionQuery, null);

        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        log("mergeQuery cursor.getCount()" + cursor.getCount());

        return cursor;
    }

    /*
     * The method will query the custom user defined record as default data and
     * the phone number's record as custom data
     * 
     * @param db
     * @param uri
     * @param sortOrder
     * @return result result=default+custom+...
     */
    private Cursor smsWhiteListMergeQuery(SQLiteDatabase db, Uri uri, String sortOrder) {

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("sms_whitelist");

        // Same two-arm union as mergeQuery, over the whitelist table. The result is whitelist rows
        // with contactid -1 kept one by one, plus one row per linked contact.
        String defaultQuery = sqLiteQueryBuilder.buildQuery(null,
                "contactid" + " = " + DEFAULT_CONTACT_ID, null, null, null,
                null);
        String groupByQuery = sqLiteQueryBuilder.buildQuery(null,
                "contactid" + " <> " + DEFAULT_CONTACT_ID,
                "contactid", null, null, null);

        String unionQuery = sqLiteQueryBuilder.buildUnionQuery(new String[] {
                defaultQuery, groupByQuery
        }, sortOrder, null);

        Cursor cursor = db.rawQuery(unionQuery, null);

        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        log("smsWhiteListMergeQuery cursor.getCount()" + cursor.getCount());

        return cursor;
    }


    /*
     * Returns null on failure, "OK" for sogou items, otherwise the given uri.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // On success the non-mark routes return the request URI itself, not a URI with the new row
        // ID. So callers cannot learn the inserted row from the result.
        Uri uriResult = null;
        if (mOpenHelper == null) {
            log("create DatabaseHelper is null pointer!");
            return uriResult;
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (null == db) {
            log("create SQLiteDatabase is null pointer!");
            return uriResult;
        }
        // Adding a mark first looks for a "-1" row, the removal marker, with the same number and
        // content. Deleting exactly one such row restores the SDK's mark, so nothing new is
        // stored. Otherwise a "1" row records a user-added mark.
        if(SOGOU_ITEM == sURLMatcher.match(uri)){
            Log.i(TAG, "insert : initialValues = " + initialValues.getAsString("markcontent"));
            try{
                // Single quotes in the mark content are doubled so the value stays inside the SQL
                // literal. For example, O'K becomes 'O''K'. The number is escaped by
                // sqlEscapeString.
                int rows = db.delete("sogou_user_mark", "number = " + DatabaseUtils.sqlEscapeString(String.valueOf(BlacklistConstDefine.removeNumberPrefix((initialValues.getAsString("number"))))) + " and markcontent = '" + initialValues.getAsString("markcontent").replaceAll("'", "''")
                                         + "' and marknumber = '" + "-1" + "'", null );
                if(rows == 1){
                    uriResult = Uri.parse("OK");
                }else {
                    boolean isOK = false;
                    try {
                        // The caller's ContentValues object is changed in place, both the
                        // marknumber flag and the normalised number.
                        initialValues.put("marknumber", "1");
                        initialValues.put("number", BlacklistConstDefine.removeNumberPrefix(initialValues.getAsString("number")));
                        long rowId = db.insert("sogou_user_mark", null, initialValues);
                        if ( rowId != INSERT_FAILURE_NUMBER )
                            isOK = true;
                    }catch(SQLException ex){
                        ex.printStackTrace();
                    }

                    if(!isOK){
                        return null;
                    }
                    return Uri.parse("OK");
                }
            }catch(SQLException e){
                e.printStackTrace();
                return null;
            }
        }else {
            // getTableFromUri returns null for the view and lookup routes and throws
            // UnsupportedOperationException for unmatched URIs. So only the six plain table routes
            // insert.
            String table = getTableFromUri(uri);
            if (null == table) {
                return uriResult;
            }
            String reversedNumber = "";
            // Numbers are normalised before use. An empty result is rejected with a toast posted
            // to the main looper, and the insert returns null.
            if (table.equals("blacklist")) {

                String number = initialValues.getAsString("number");
                number = BlacklistConstDefine.removeNumberPrefix(number);
                if (TextUtils.isEmpty(number)) {
                    // an insert may come in on a binder thread, which has no looper for a toast
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(getContext(), R.string.oppo_invalid_phone_number, Toast.LENGTH_SHORT).show();
                        }
                    });
                    uriResult = null;
                    return uriResult;
                }
                // The reversed form keeps only the dialable characters, in reverse order; for
                // example, "123-45" gives "54321". The fallback update below matches rows by this
                // column.
                reversedNumber = PhoneNumberUtils.getStrippedReversed(number);
                Log.i(TAG, "insert : reversedNumber:" + reversedNumber);
                initialValues.put("number"
                        , number);
                initialValues.put("reverse_number"
                        , reversedNumber);
                String where = "number" + "=?" + " and " + "reverse_number" + "=?";
                // Removing the same number from the SMS whitelist keeps one number from being both
                // blocked and whitelisted by a blacklist insert.
                db.delete("sms_whitelist", where, new String[] {
                        number, reversedNumber
                });

            } else if (table.equals("sms_whitelist")) {

                String number = initialValues.getAsString("number");
                number = BlacklistConstDefine.removeNumberPrefix(number);
                if (TextUtils.isEmpty(number)) {
                    // an insert may come in on a binder thread, which has no looper for a toast
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(getContext(), R.string.oppo_invalid_phone_number, Toast.LENGTH_SHORT).show();
                        }
                    });
                    uriResult = null;
                    return uriResult;
                }
                reversedNumber = PhoneNumberUtils.getStrippedReversed(number);
                Log.i(TAG, "insert : reversedNumber:" + reversedNumber);
                initialValues.put("number", number);
                initialValues.put("reverse_number", reversedNumber);
            }

            // Log tables only get their number column normalised. An empty number returns null
            // without a toast.
            if (table.equals("fire_wall_log_sms")) {
                String number = initialValues.getAsString("address");
                number = BlacklistConstDefine.removeNumberPrefix(number);
                if (TextUtils.isEmpty(number)) {
                    uriResult = null;
                    return uriResult;
                }
                initialValues.put("address", number);
            } else if(table.equals("calls")){
                String number = initialValues.getAsString("number");
                number = BlacklistConstDefine.removeNumberPrefix(number);
                if (TextUtils.isEmpty(number)) {
                    uriResult = null;
                    return uriResult;
                }
                initialValues.put("number", number);
            }

            // A failed insert, such as a conflict with an existing row, becomes an update of the
            // row with the same reversed number. This works only for blacklist and whitelist,
            // because reversedNumber stays empty for the other tables.
            if (ERROR_NUMBER == db.insert(table, null, initialValues)) {
                if(reversedNumber.isEmpty()){
                    /* only blacklist and whitelist entries can be updated by their reversed number */
                    log("insert values failure!");
                    uriResult = null;
                    return uriResult;
                }
                // No matching row to update means the whole insert reports failure with null.
                if (0 >= db.update(table, initialValues, "reverse_number"
                       + " = ?", new String[] {
                               reversedNumber
                       })) {
                    log("update values failure!");
                    uriResult = null;
                    return uriResult;
                }
                
                log("update values success!");
            } else {
                log("insert values success!");
            }

            // Observers are notified only after a successful insert or fallback update.
            getContext().getContentResolver().notifyChange(uri, null);
            uriResult = uri;
        }
        return uriResult;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        // Every literal "+86" in the caller's where clause is removed before any route uses it.
        // This affects only the where text, not whereArgs.
        if (null != where && where.contains("+86")) {
            where = where.replaceAll("\\+86", "");
        }
        Log.i(TAG, "delete : where = " + where);
        // -1 is returned when the database is unavailable or the URI maps to no table. 0 is
        // returned when a route rejects its input or SQL fails.
        int result = -1;
        if (mOpenHelper == null) {
            log("create DatabaseHelper is null pointer!");
            return result;
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        if (null == db) {
            log("create SQLiteDatabase is null pointer!");
            return result;
        }
        // Removing a mark mirrors insert. Deleting exactly one "1" row undoes a user-added mark.
        // Otherwise a "-1" row is stored, so the query hides the SDK's mark for that number.
        if(SOGOU_ITEM == sURLMatcher.match(uri)){
            // whereArgs must hold exactly the number and the mark content, in that order. Any
            // other shape returns 0 without touching the table.
            if(whereArgs != null && whereArgs.length == 2) {
                Log.i(TAG, "delete : whereArgs = " + whereArgs[0] + "  " + whereArgs[1]);
                try{
                    // The same quoting as insert: the number goes through sqlEscapeString, and
                    // single quotes in the content are doubled.
                    int rows = db.delete("sogou_user_mark", "number = " + DatabaseUtils.sqlEscapeString(String.valueOf(BlacklistConstDefine.removeNumberPrefix((whereArgs[0])))) + " and markcontent = '" + whereArgs[1].replaceAll("'", "''")
                                             + "' and marknumber = '" + "1" + "'", null);
                    if(rows == 1){
                        result = 1;
                    }else{
                        boolean isOK = false;
                        try{
                            ContentValues initialValues = new ContentValues();
                            initialValues.put("number", BlacklistConstDefine.removeNumberPrefix(whereArgs[0]));
                            initialValues.put("markcontent", whereArgs[1]);
                            initialValues.put("marknumber", "-1");
                            long rowId = db.insert("sogou_user_mark", null, initialValues);
                            if(rowId != INSERT_FAILURE_NUMBER)
                                isOK = true;
                        }catch(SQLException ex){
                            ex.printStackTrace();
                        }

                        // The result is 1 when either the user mark was removed or the removal
                        // marker was stored, and 0 when the marker insert failed.
                        if(!isOK){
                            result = 0;
                        }else{
                            result = 1;
                        }
                    }
                }catch(SQLException e){
                    e.printStackTrace();
                    return 0;
                }
                return result;
            }else{
                return 0;
            }
        }else {

            // The thread and ID routes build their own where clause and return at once. The plain
            // table routes fall through to one shared delete that uses the caller's where.
            int matchType = sURLMatcher.match(uri);
            String table = null;
            switch (matchType) {

                case CALLS:
                    table = "calls";
                break;

                /*
                 * The method is specialized for deleting specific number of call record.
                 *  the arguments where and whereArgs are ignored.
                 */
                case CALLS_VIEW_SINGLE_THREAD:
                    // For example, "calls/view_single_thread/12345" deletes every call row whose
                    // number is 12345, regardless of the caller's where.
                    String callsNumber = getNumberFromUri(uri, 1);
                    if (TextUtils.isEmpty(callsNumber)) {
                        return 0;
                    }
                    where = ("number" + "=?");
                    whereArgs = new String[] {
                           callsNumber
                    };
                    result = db.delete("calls", where, whereArgs);
                    notifyChange(uri);
                    return result;

                case CALLS_LOG_ID:
                    // The numeric ID from "calls/#" becomes the only filter, so exactly that call
                    // row is targeted.
                    long id = ContentUris.parseId(uri);
                    where = "_id=?";
                    whereArgs = new String[] {
                        String.valueOf(id)
                    };
                    result = db.delete("calls", where, whereArgs);
                    notifyChange(uri);
                    return result;

                case CONFIG:
                    table = "Config";
                    break;

                case BLACKLIST:
                    table = "blacklist";
                    break;

                case FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD:
                    String address = getNumberFromUri(uri, 1);
                    if (TextUtils.isEmpty(address)) {
                        return 0;
                    }
                    where = ("address" + "=?");
                    whereArgs = new String[] {
                        address
                    };
                    result = db.delete("fire_wall_log_sms", where, whereArgs);
                    notifyChange(uri);
                    return result;

                case FIREWALL_LOG_SMS_ID:
                    long smsLogId = ContentUris.parseId(uri);
                    where = "_id=?";
                    whereArgs = new String[] {
                        String.valueOf(smsLogId)
                    };
                    result = db.delete("fire_wall_log_sms", where, whereArgs);
                    notifyChange(uri);
                    return result;

                case FIREWALL_LOG_SMS:
                    table = "fire_wall_log_sms";
                    break;

                case SOGOU_USER_MARK:
                    table = "sogou_user_mark";
                    break;

                case SMSWHITELIST:
                    table = "sms_whitelist";
                    break;

                default:
                break;
            }

            // Routes such as the lookups and the calls-all-thread view fall through with no table
            // and return -1.
            if (null == table) {
                return ERROR_NUMBER;
            }
            // Only the shared table path catches SQLException; the thread and ID routes above let
            // it propagate.
            try {
                result = db.delete(table, where, whereArgs);
            } catch (SQLException e) {
                log("delete entry error!");
                return 0;
            }

            notifyChange(uri);
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int result = -1;

        boolean isOK = false;
        // The SOGOU route does not touch the database. It asks the SDK whether its data needs
        // updating and starts the update. It returns 0 when stranger updates are off or a needed
        // update failed, and 1 otherwise.
        if(SOGOU  == sURLMatcher.match(uri)){

            if(!BlockUtils.checkUpdateStrangers(getContext())){
                return 0;
            }
            // isNeed starts true, so an exception from isNeedUpdate leaves isOK false, and the
            // route returns 0.
            boolean isNeed = true;
            try{
                 isNeed = HmtSdkManager.getInstance().isNeedUpdate();
                Log.i(TAG, "UpdateSogouDatabase isNeed" + isNeed);
                if(isNeed){
                    isOK = HmtSdkManager.getInstance().startUpdate();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            if(isNeed && !isOK)
                return  0;
            return 1;
        }else {

            // Database checks happen only here, because the SOGOU route above never opens the
            // database.
            if (mOpenHelper == null) {
                log("create DatabaseHelper is null pointer!");
                return result;
            }

            SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            if (null == db) {
                log("create SQLiteDatabase is null pointer!");
                return result;
            }

            String table = null;
            int matchType = sURLMatcher.match(uri);
            switch (matchType) {

                case CALLS:
                    table = "calls";
                    break;

                // The thread view yields the IDs of the thread's rows. Each ID is then updated in
                // the base calls table, and the returned count is the sum over all of them.
                case CALLS_VIEW_SINGLE_THREAD:
                    List<String> callsPath = uri.getPathSegments();
                    int callsPathSize = callsPath.size();

                    String callsNumber = "";
                    if (callsPathSize >= 1) {
                        callsNumber = uri.getLastPathSegment();
                    }
                    if (TextUtils.isEmpty(callsNumber)) {
                        return 0;
                    }

                    table = BlacklistConstDefine.getViewSingleCallsThread(callsNumber);

                    int count = 0;
                    Cursor c = db.query(table, new String[] {
                        "_id"
                    }, null, null, null, null, null);

                    if (c != null) {
                        while (c.moveToNext()) {
                            long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                            // The caller's where and whereArgs are ignored here; the row ID from
                            // the view is the only filter.
                            count += db.update("calls", values, "_id=" + String.valueOf(id), null);
                        }

                        c.close();
                    }
                    return count;

                case CONFIG:
                    table = "Config";
                    break;

                case FIREWALL_LOG_SMS:
                    table = "fire_wall_log_sms";
                    break;

                // Same per-ID update as the calls thread, using the address view and the SMS log
                // table.
                case FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD:
                    List<String> smsPath = uri.getPathSegments();
                    int smsPathSize = smsPath.size();

                    String address = "";
                    if (smsPathSize >= 1) {
                        address = uri.getLastPathSegment();
                    }
                    if (TextUtils.isEmpty(address)) {
                        return 0;
                    }

                    table = BlacklistConstDefine.getViewSingleSmsThread(address);

                    count = 0;
                    c = db.query(table, new String[] {
                        "_id"
                    }, null, null, null, null, null);

                    if (c != null) {
                        while (c.moveToNext()) {
                            long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                            count += db.update("fire_wall_log_sms", values, "_id=" + String.valueOf(id), null);
                        }

                        c.close();
                    }
                    return count;

                // An all-thread update applies to the whole SMS log table, filtered only by the
                // caller's where.
                case FIREWALL_LOG_SMS_VIEW_ALL_THREAD:
                    table = "fire_wall_log_sms";
                    break;

                case SOGOU_USER_MARK:
                    table = "sogou_user_mark";
                    break;

                // When a new number is supplied, reverse_number is recomputed so it stays in step.
                // Insert's fallback update matches rows by that column.
                case BLACKLIST:
                    table = "blacklist";
                    String number = values.getAsString("number");
                    if (!TextUtils.isEmpty(number)) {
                        String reversedNumber = PhoneNumberUtils.getStrippedReversed(number);
                        values.put("reverse_number", reversedNumber);
                    }
                    break;

                case BLACKLIST_PHONE_LOOKUP:
                    break;

                case SMSWHITELIST:
                    table = "sms_whitelist";
                    number = values.getAsString("number");
                    if (!TextUtils.isEmpty(number)) {
                        String reversedNumber = PhoneNumberUtils.getStrippedReversed(number);
                        values.put("reverse_number", reversedNumber);
                    }
                    break;

                default:
                    // Unlike query and delete, which return null or -1 for unmatched URIs, update
                    // throws for them.
                    throw new UnsupportedOperationException("The uri isn't support: " + uri);
            }

            // notifyChange runs after every shared-path update, even one that changed no rows.
            result = db.update(table, values, where, whereArgs);
            notifyChange(uri);
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        int urlMatchType = sURLMatcher.match(uri);
        switch (urlMatchType) {
            case CALLS_VIEW_ALL_THREAD:
                type = "vnd.android.cursor.dir/fire_wall_log_call";
                break;

            case CALLS_VIEW_SINGLE_THREAD:
                type = "vnd.android.cursor.item/fire_wall_log_call";
                break;

            case FIREWALL_LOG_SMS_VIEW_ALL_THREAD:
                type = "vnd.android.cursor.dir/fire_wall_log_sms";
                break;

            case FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD:
                type = "vnd.android.cursor.item/fire_wall_log_sms";
                break;

            default:
            break;
        }
        return type;
    }
    /**
     * Debug logging is switched off by the DEBUG constant, so these messages cost only the string
     * building.
     */
    private void log(String string) {
        if (DEBUG) {
            Log.d(TAG, string);
        }
    }
    /**
     * Returns the last path segment if the URI has at least minPathSegments segments. An empty
     * result becomes null, so callers need only one TextUtils.isEmpty check.
     */
    private String getNumberFromUri(Uri uri, int minPathSegments) {
        List<String> paths = uri.getPathSegments();
        int size = paths.size();
        String number = "";
        if (size >= minPathSegments) {
            number = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(number)) {
            number = null;
        }
        return number;
    }
    /**
     * Used only by insert. The two routes below map to null, so insert returns null for them
     * instead of throwing.
     */
    private String getTableFromUri(Uri uri) {
        String table = null;
        if (null == uri) {
            return table;
        }
        int matchType = sURLMatcher.match(uri);
        switch (matchType) {
            case CALLS:
                table = "calls";
                break;

            case CONFIG:
                table = "Config";
                break;

            case BLACKLIST:
                table = "blacklist";
                break;

            case FIREWALL_LOG_SMS:
                table = "fire_wall_log_sms";
                break;

            case SOGOU_USER_MARK:
                table = "sogou_user_mark";
                break;

            case SMSWHITELIST:
                table = "sms_whitelist";
                break;

            case FIREWALL_LOG_SMS_VIEW_SINGLE_THREAD:
                break;

            case BLACKLIST_PHONE_LOOKUP:
                break;

            default:
                throw new UnsupportedOperationException("The uri isn't support: " + uri);
        }
        return table;
    }
    /**
     * Notifies observers of the exact request URI, matching the URI that query set on its cursors.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
