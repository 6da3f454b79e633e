/*
 * Stores contacts in a raw_contacts table with detail rows in a data table, and keeps each raw
 * contact's display name in step with its phone rows. The provider builds it around a shared
 * SQLiteOpenHelper and must call onCreate first, since that compiles the SQL statements and
 * resolves the phone MIME type id. Data writes pass through checkDataValue, which swaps the
 * mimetype string for a cached mime_types id and adds a reversed number to phone rows. They then
 * pass through updateContactName, which rewrites display_name and the sort keys.
 */
package com.oppo.blacklistprovider.privacy;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class ContactsHelper {

    private static final String TAG = "ContactsHelper";

    private static final boolean DEBUG = true;

    private final SQLiteOpenHelper mDbHelper;

    /**
     * Row id of the phone MIME type in mime_types, resolved in onCreate and 0 until then;
     * checkDataValue and updateContactName compare each row's mimetype_id against it.
     */
    private long mMimeTypeIdPhone;

    private long mMimeTypeIdName;

    public ContactsHelper(SQLiteOpenHelper dbHelper) {
        mDbHelper = dbHelper;
    }

    /**
     * The three compiled statements stay null until onCreate runs, so getMimeTypeId and
     * updateContactName cannot work before it.
     */
    private SQLiteStatement mMimetypeInsert;

    private SQLiteStatement mMimetypeQuery;

    private SQLiteStatement mDisplayNameUpdate;

    /**
     * Compiles the lookup, insert and name-update statements before resolving the phone type id,
     * because getMimeTypeId runs the first two.
     */
    protected void onCreate() {
        final SQLiteDatabase readDb = mDbHelper.getReadableDatabase();
        final SQLiteDatabase writeDb = mDbHelper.getWritableDatabase();

        mMimetypeInsert = writeDb.compileStatement(
                "INSERT INTO mime_types(mimetype) VALUES (?)");

        mMimetypeQuery = readDb.compileStatement("SELECT _id FROM mime_types WHERE mimetype=?");

        mDisplayNameUpdate = writeDb.compileStatement(
                "UPDATE raw_contacts SET display_name=?, display_name_source=?, sort_key=?, " +
                        "sort_key_alt=? WHERE _id=?");

        // Inserts the phone type into mime_types when no row holds it yet, so on success this is a
        // real row id.
        mMimeTypeIdPhone = getMimeTypeId("vnd.android.cursor.item/phone_v2");
    }

    private ContentValues mValues = new ContentValues();

    /**
     * One-element argument array shared by getDisplayNameSource and updateContactName; both fill
     * it with the same raw contact id, and the first finishes its query before the second writes.
     */
    private String[] mSelectionArgs1 = new String[1];

    /**
     * Rewrites values in place through checkDataValue, inserts the row, then recomputes the owning
     * raw contact's display name. Returns the new row id, or -1 from SQLiteDatabase.insert on
     * failure; the name update runs in either case.
     */
    public long insertData(ContentValues values) {
        checkDataValue(values);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long id = db.insert("data", "mimetype_id", values);

        // values must carry raw_contact_id; getAsLong returns null when it is missing, and
        // unboxing that throws a NullPointerException.
        long rawContactId = values.getAsLong("raw_contact_id");
        updateContactName(db, rawContactId);
        return id;
    }

    /**
     * Updates the data rows matching the caller's selection, then refreshes the display name of
     * one raw contact: the owner of the first matched row.
     */
    public int updateData(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkDataValue(values);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Read before the update so that the selection is applied to the rows' current values. If
        // nothing matches, -1 is passed on, updateContactName finds no data rows, and names are
        // left untouched.
        long rawContactId = getRawContactId(db, selection, selectionArgs);
        int count = db.update("data", values, selection, selectionArgs);

        updateContactName(db, rawContactId);

        return count;
    }

    /**
     * Same flow as updateData for one data row chosen by its _id; the id is a long, so the
     * concatenated selection is a plain numeric comparison.
     */
    public int updateDataById(long dataId, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        String selection = "_id=" + String.valueOf(dataId);
        final long rawContactId = getRawContactId(db, selection, null);

        checkDataValue(values);
        int count = db.update("data", values, "_id=?", new String[] {
            String.valueOf(dataId)
        });

        updateContactName(db, rawContactId);

        return count;
    }

    private interface DataUpdateQuery {

        final static String[] COLUMNS = new String[] {
                "_id", "raw_contact_id", "mimetype_id"
        };

        public static final int _ID = 0;

        public static final int RAW_CONTACT_ID = 1;

        public static final int MIMETYPE_ID = 2;
    }

    /**
     * Returns the raw_contact_id of the first data row matching the selection, or -1 when the
     * cursor is null or empty.
     */
    private long getRawContactId(SQLiteDatabase db, String selection, String[] selectArgs) {
        long rawContactId = -1;
        Cursor cursor = db.query("data", DataUpdateQuery.COLUMNS, selection, selectArgs,
                null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                rawContactId = cursor.getLong(DataUpdateQuery.RAW_CONTACT_ID);
                cursor.close();
            }
        }
        return rawContactId;
    }

    /**
     * Marks a non-empty display_name as coming from a structured name (source 40), adds sort keys,
     * and inserts; the caller's values are changed in place. Returns the new row id or -1.
     */
    public long insertRawContact(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        final String displayName = values.getAsString("display_name");
        if (!TextUtils.isEmpty(displayName)) {
            values.put("display_name_source", DisplayNameSources.STRUCTURED_NAME);
        }

        addSortKeyToRawContactValues(values);

        return db.insert("raw_contacts", null, values);
    }

    /**
     * Applies the same value rewriting as insertRawContact to the row with this _id; returns the
     * number of rows changed, 0 for an unknown id.
     */
    public int updateRawContactById(long rawContactId, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        addSortKeyToRawContactValues(values);

        final String displayName = values.getAsString("display_name");
        if (!TextUtils.isEmpty(displayName)) {
            values.put("display_name_source", DisplayNameSources.STRUCTURED_NAME);
        }

        String where = "_id=?";
        return db.update("raw_contacts", values, where, new String[] {
            String.valueOf(rawContactId)
        });
    }

    /**
     * Collects the _id of each raw contact matching the selection and deletes each one through
     * deleteRawContactById, so its data rows go too. The returned total counts raw_contacts rows
     * only.
     */
    public int deleteRawContact(Uri uri, String selection, String[] selectionArgs) {
        int numDeletes = 0;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query("raw_contacts", new String[] {
            "_id"
        }, selection, selectionArgs, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long rawContactId = cursor.getLong(0);
                    numDeletes += deleteRawContactById(rawContactId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return numDeletes;
    }

    /**
     * Deletes the raw contact's data rows first, then the raw contact itself; the returned count
     * covers only the raw_contacts row, 1 or 0.
     */
    public int deleteRawContactById(long rawContactId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        final String selection = "raw_contact_id=" + String.valueOf(rawContactId);
        int dataDelCount = db.delete("data", selection, null);
        if (DEBUG) {
            Log.d(TAG, "deleteRawContactById(), dataDelCount = " + dataDelCount);
        }

        int count = db.delete("raw_contacts", "_id=" + rawContactId, null);

        return count;
    }

    public Cursor queryRawContact(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (DEBUG) {
            Log.d(TAG, "queryRawContact(), sortOrder = " + sortOrder);
        }

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
    }

    public Cursor queryRawContactById(long rawContactId, String[] projection) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        return db.query("raw_contacts", projection, "_id=?",
                new String[] {
                    String.valueOf(rawContactId)
                }, null, null, null);
    }

    /**
     * Maps a MIME type string to its mime_types row id through getCachedId, creating the row when
     * it is absent; null or empty input gives -1, which checkDataValue rejects.
     */
    public long getMimeTypeId(String mimeType) {
        long id;
        if (TextUtils.isEmpty(mimeType)) {
            id = -1;
        } else {
            mDbHelper.getReadableDatabase();
            id = getCachedId(mMimetypeQuery, mMimetypeInsert, mimeType, mMimetypeCache);
        }

        return id;
    }

    /**
     * Filled by getCachedId and never cleared, so each type is looked up in the database once per
     * helper instance.
     */
    private final HashMap<String, Long> mMimetypeCache = new HashMap<String, Long>();

    /**
     * Picks a display name from the raw contact's phone rows, starting from the stored
     * display_name_source. When that source is 40 (structured name), phone rows change nothing and
     * no write happens. Otherwise each phone row replaces the candidate, so the last row wins:
     * with source 0 and rows A then B, A sets the source to 20 and the name to A, then B, now seen
     * with source 20, replaces it. bestPrimary stays 0, so is_primary plays no part.
     */
    public void updateContactName(SQLiteDatabase db, long rawContactId) {
        long bestDisplayNameSource = getDisplayNameSource(db, rawContactId);

        final String[] args = mSelectionArgs1;
        args[0] = String.valueOf(rawContactId);

        Cursor cursor = db.query("data", DataQuery.COLUMNS, "raw_contact_id=?", args,
                null, null, null);

        String bestDisplayName = null;
        long bestPrimary = 0L;
        if (cursor == null) {
            Log.d(TAG, "updateContactName(), c = null");
        } else {
            while (cursor.moveToNext()) {
                long mimeTypeId = cursor.getLong(DataQuery.INDEX_MIMETYPE_ID);
                if (DEBUG) {
                    Log.d(TAG, "updateContactName(), mimeTypeId = " + mimeTypeId + ", mMimeTypeIdPhone = " + mMimeTypeIdPhone);
                }
                if (mMimeTypeIdPhone == mimeTypeId) {
                    int indexNumber = cursor.getColumnIndex("data1");
                    if (indexNumber < 0) {
                        Log.w(TAG, "updateContactName(), indexNumber = " + indexNumber);
                    } else {
                        String phoneNumber = cursor.getString(indexNumber);
                        if (bestDisplayNameSource < DisplayNameSources.PHONE) {
                            bestDisplayNameSource = DisplayNameSources.PHONE;
                            if (bestDisplayName == null) {
                                bestDisplayName = phoneNumber;
                            }
                        } else if (bestDisplayNameSource == DisplayNameSources.PHONE) {
                            if (bestPrimary <= 0L) {
                                bestDisplayName = phoneNumber;
                            }
                        }
                    }
                }
            }
            cursor.close();

            if (DEBUG) {
                Log.d(TAG, "updateContactName(), bestDisplayName = " + bestDisplayName);
                Log.d(TAG, "updateContactName(), bestDisplayNameSource = " + bestDisplayNameSource);
                Log.d(TAG, "updateContactName(), rawContactId = " + rawContactId);
            }
            // A null or empty candidate, as when the contact has no phone rows, leaves the raw
            // contact row unchanged.
            if (!TextUtils.isEmpty(bestDisplayName)) {
                mDisplayNameUpdate.bindString(1, bestDisplayName);
                mDisplayNameUpdate.bindLong(2, bestDisplayNameSource);
                String sortKey = getSortKey(bestDisplayName);
                if (DEBUG) {
                    Log.d(TAG, "updateContactName(), sortKey = " + sortKey);
                }
                // getSortKey returns the name unchanged, so both sort columns receive the display
                // name itself.
                mDisplayNameUpdate.bindString(3, sortKey);
                mDisplayNameUpdate.bindString(4, sortKey);
                mDisplayNameUpdate.bindLong(5, rawContactId);
                mDisplayNameUpdate.execute();
            }
        }
    }

    private interface DataQuery {

        public static final String[] COLUMNS = new String[] {
                "mimetype_id", "raw_contact_id", "is_primary", "data1",
                "data2", "data3", "data4", "data15"
        };

        public static final int INDEX_MIMETYPE_ID = 0;

        public static final int INDEX_RAW_CONTACT_ID = 1;

        public static final int INDEX_ISPRIMARY = 2;

        public static final int INDEX_DATA1 = 3;

        public static final int INDEX_DATA2 = 4;

        public static final int INDEX_DATA3 = 5;

        public static final int INDEX_DATA4 = 6;

        public static final int DATA15 = 7;
    }

    /**
     * Ranks where a display name came from, with larger values preferred: STRUCTURED_NAME (40)
     * outranks PHONE (20), which outranks UNDEFINED (0). updateContactName relies on this order.
     */
    public interface DisplayNameSources {

        public static final int UNDEFINED = 0;

        public static final int STRUCTURED_NAME = 40;

        public static final int PHONE = 20;
    }

    private int getDisplayNameSource(int mimeTypeId) {
        if (mimeTypeId == mMimeTypeIdPhone) {
            return DisplayNameSources.PHONE;
        }

        return DisplayNameSources.UNDEFINED;
    }

    /**
     * Checks the cache first, then runs the query statement, and runs the insert statement when
     * the query finds nothing; the id found or created is then cached. An insert result of -1
     * raises IllegalStateException and is not cached.
     */
    private long getCachedId(SQLiteStatement query, SQLiteStatement insert, String value,
            HashMap<String, Long> cache) {
        long id;
        if (cache.containsKey(value)) {
            id = cache.get(value);
        } else {
            try {
                DatabaseUtils.bindObjectToProgram(query, 1, value);
                id = query.simpleQueryForLong();
            } catch (SQLiteDoneException e) {
                DatabaseUtils.bindObjectToProgram(insert, 1, value);
                id = insert.executeInsert();
            }

            if (id == -1) {
                throw new IllegalStateException("Couldn't find or create internal "
                        + "lookup table entry for value " + value);
            }

            cache.put(value, id);
        }
        return id;
    }

    private String getSortKey(String displayName) {
        return displayName;
    }

    /**
     * Adds sort_key and sort_key_alt, both equal to display_name, only when display_name is
     * non-empty.
     */
    private void addSortKeyToRawContactValues(ContentValues values) {
        final String displayName = values.getAsString("display_name");

        if (!TextUtils.isEmpty(displayName)) {
            String sortKey = getSortKey(displayName);
            values.put("sort_key", sortKey);
            values.put("sort_key_alt", sortKey);
        }
    }

    private long getDisplayNameSource(SQLiteDatabase db, long rawContactId) {
        final String[] args = mSelectionArgs1;
        args[0] = String.valueOf(rawContactId);
        final Cursor cursor = db.query("raw_contacts", DisplayNameQuery.COLUMNS,
                "_id=?", args, null, null, null);
        long displayNameSource = DisplayNameSources.UNDEFINED;
        try {
            if (cursor.moveToFirst()) {
                displayNameSource = cursor.getLong(DisplayNameQuery.DISPLAY_NAME_SOURCE);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayNameSource;
    }

    /**
     * Precondition for every data write: values must hold a mimetype string. The string is
     * resolved to an id, and a type not seen before gets a new mime_types row, so unknown types
     * are accepted. Phone rows also get data10 derived from data1, and the mimetype key is
     * replaced by mimetype_id in the caller's values.
     */
    private void checkDataValue(ContentValues values) {
        String mimeType = values.getAsString("mimetype");
        long mimeTypeId = getMimeTypeId(mimeType);
        if (DEBUG) {
            Log.d(TAG, "checkDataValue(), mimeType = " + mimeType + ", mimeTypeId = "
                    + mimeTypeId);
        }
        if (!(mimeTypeId > 0)) {
            throw new IllegalArgumentException("insertData(), you must contain the mimeType");
        }

        if (mMimeTypeIdPhone == mimeTypeId) {
            String number = values.getAsString("data1");
            String normalizedNumber = computeNormalizedNumber(number);
            values.put("data10", normalizedNumber);
        }
        values.remove("mimetype");
        values.put("mimetype_id", mimeTypeId);
    }

    /**
     * Returns null for a null number. Otherwise getStrippedReversed drops separators and reverses
     * the digits, so 12-34 becomes 4321.
     */
    private String computeNormalizedNumber(String number) {
        String normalizedNumber = null;
        if (number != null) {
            normalizedNumber = PhoneNumberUtils.getStrippedReversed(number);
        }
        if (DEBUG) {
            Log.d(TAG, "computeNormalizedNumber(), normalizedNumber = " + normalizedNumber);
        }
        return normalizedNumber;
    }

    private interface DisplayNameQuery {

        public static final String[] COLUMNS = new String[] {
                "_id", "display_name",
                "display_name_source"
        };

        public static final int _ID = 0;

        public static final int DISPLAY_NAME = 1;

        public static final int DISPLAY_NAME_SOURCE = 2;
    }
}
