/*
 * Exposes the raw_contacts and data tables as a content provider. A static UriMatcher turns each
 * URI into a match code, and each operation switches on it: raw contact work and data writes go to
 * ContactsHelper, while data reads run directly on the database. onCreate takes the shared
 * SaferDatabaseHelper instance and calls ContactsHelper.onCreate, which has to happen before any
 * other call. A phone_lookup URI is answered from a subquery built by PrivacyConstants.
 */
package com.oppo.blacklistprovider.privacy;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.oppo.blacklistprovider.SaferDatabaseHelper;

import java.util.List;

public class PrivacyContactsProvider extends ContentProvider {

    private static final String TAG = "PrivacyContactsProvider";

    private static final boolean DEBUG = true;

    public static final String PHONEBOOK_COLLATOR_NAME = "PHONEBOOK";

    /**
     * Match codes returned by sUriMatcher. delete, query and update handle NO_MATCH before their
     * switch; insert and getType send it to their default case.
     */
    private static final int RAW_CONTACTS = 10000;

    private static final int RAW_CONTACTS_ID = 10001;

    private static final int DATA = 20000;

    private static final int DATA_ID = 20001;

    private static final int PHONE_LOOK_UP = 30000;

    private SaferDatabaseHelper mDbHelper;

    private ContactsHelper mContactHelper;

    public interface Clauses {
        public static final String VIEW_RAW_CONTACTS = "SELECT * FROM raw_contacts LEFT OUTER JOIN data data ON( raw_contacts._id=data.raw_contact_id";

        public static final String RAW_CONTACT_ID = "raw_contacts._id";

        public static final String DATA_RAW_CONTACT_ID = "data.raw_contact_id";

    }

    private interface Views {

        String DATA_ALL = "view_data";
    }

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // # accepts only a numeric segment, so raw_contacts/abc matches nothing; * in phone_lookup
        // accepts any single segment.
        sUriMatcher
                .addURI("com.oppo.blacklist.privacycontacts", "raw_contacts", RAW_CONTACTS);
        sUriMatcher.addURI("com.oppo.blacklist.privacycontacts", "raw_contacts/#",
                RAW_CONTACTS_ID);

        sUriMatcher.addURI("com.oppo.blacklist.privacycontacts", "data", DATA);
        sUriMatcher.addURI("com.oppo.blacklist.privacycontacts", "data/#", DATA_ID);

        sUriMatcher.addURI("com.oppo.blacklist.privacycontacts", "phone_lookup/*",
                PHONE_LOOK_UP);

    }

    @Override
    public boolean onCreate() {
        mDbHelper = SaferDatabaseHelper.getInstance(getContext());
        mContactHelper = new ContactsHelper(mDbHelper);
        mContactHelper.onCreate();
        return mDbHelper != null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        // A null URI or an unmatched one returns 0; data URIs reach the default case and throw
        // UnsupportedOperationException.
        if (uri != null) {
            int match = sUriMatcher.match(uri);
            if (match == UriMatcher.NO_MATCH) {
                return count;
            }

            mDbHelper.getWritableDatabase();

            switch (match) {
                case RAW_CONTACTS_ID: {
                    long rawContactId = ContentUris.parseId(uri);
                    // Removes the raw contact's data rows as well, but the count covers the
                    // raw_contacts row only.
                    count = mContactHelper.deleteRawContactById(rawContactId);
                    break;
                }
                case RAW_CONTACTS: {
                    count = mContactHelper.deleteRawContact(uri, selection, selectionArgs);
                    break;
                }
                default:
                    throw new UnsupportedOperationException(mDbHelper.exceptionMessage(uri));
            }
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Unmatched URIs and the id-suffixed forms reach the default case and throw.
        int match = sUriMatcher.match(uri);
        if (DEBUG) {
            Log.d(TAG, "insert(), match = " + match);
        }

        long id = 0;
        switch (match) {
            case RAW_CONTACTS: {
                id = mContactHelper.insertRawContact(uri, values);
                break;
            }
            case DATA: {
                id = mContactHelper.insertData(values);
                break;
            }
            default:
                throw new UnsupportedOperationException(mDbHelper.exceptionMessage(uri));
        }

        // A negative id, such as -1 from a failed insert, gives null; otherwise the id is
        // appended, so id 7 on the data URI yields data/7.
        return (id < 0 ? null : ContentUris.withAppendedId(uri, id));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = sUriMatcher.match(uri);
        if (DEBUG) {
            Log.d(TAG, "query(), match for uri: " + uri + " is " + match);
        }

        // Unlike insert and getType, query returns null for an unmatched URI instead of throwing.
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }

        Cursor cursor = null;
        SQLiteDatabase db = null;
        switch (match) {
            case RAW_CONTACTS_ID: {
                long rawContactId = ContentUris.parseId(uri);
                cursor = mContactHelper.queryRawContactById(rawContactId, projection);
                break;
            }
            case RAW_CONTACTS: {
                cursor = mContactHelper.queryRawContact(uri, projection, selection, selectionArgs,
                        sortOrder);
                break;
            }
            case DATA: {
                db = mDbHelper.getReadableDatabase();
                cursor = db.query("data", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            }
            case DATA_ID: {
                db = mDbHelper.getReadableDatabase();
                long dataId = ContentUris.parseId(uri);
                cursor = db.query("data", projection,
                        "_id=" + String.valueOf(dataId), null, null, null, null);
                break;
            }
            case PHONE_LOOK_UP: {
                List<String> path = uri.getPathSegments();
                int pathSize = path.size();
                int pathIndex = 0;
                String number = "";
                // For phone_lookup/12345 the segments are [phone_lookup, 12345], size 2, so the
                // last segment, already URI-decoded, becomes the number.
                if (pathSize > (1 + pathIndex)) {
                    number = uri.getLastPathSegment();
                    if (DEBUG) {
                        Log.i(TAG, "query(), PHONE_LOOKUP, number: " + number);
                    }
                }

                // An empty number returns null rather than an empty cursor.
                if (TextUtils.isEmpty(number)) {
                    return null;
                }

                db = mDbHelper.getReadableDatabase();
                // The number is embedded as a quoted SQL literal inside the table expression, and
                // the sort order is dropped along with the selection.
                String table = PrivacyConstants.getPhoneLookupTable(number);
                if (DEBUG) {
                    Log.d(TAG, "query: PHONE_LOOK_UP table = " + table);
                }
                // The caller's selection is not applied to the phone lookup
                cursor = db.query(table, projection, null, null,
                        null, null, null);
                break;
            }
            default:
                throw new UnsupportedOperationException(mDbHelper.exceptionMessage(uri));
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Unmatched URIs return 0; a plain raw_contacts URI reaches the default case and throws,
        // so raw contacts can only be updated one id at a time.
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return 0;
        }

        int count = 0;

        switch (match) {
            case RAW_CONTACTS_ID: {
                long rawContactId = ContentUris.parseId(uri);
                // The helper adds the name source and sort keys to values before updating.
                count = mContactHelper.updateRawContactById(rawContactId, values);
                break;
            }
            case DATA: {
                // Both data paths refresh the owning raw contact's display name after the update.
                count = mContactHelper.updateData(uri, values, selection, selectionArgs);
                break;
            }
            case DATA_ID: {
                long dataId = ContentUris.parseId(uri);
                count = mContactHelper.updateDataById(dataId, values);
                break;
            }
            default:
                throw new UnsupportedOperationException(mDbHelper.exceptionMessage(uri));
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {

        String contentType = null;

        // Only raw contact URIs have a type; data, phone lookup and unmatched URIs throw
        // IllegalArgumentException.
        int match = sUriMatcher.match(uri);
        switch (match) {
            case RAW_CONTACTS_ID: {
                contentType = "vnd.android.cursor.item/privacy_raw_contact";
                break;
            }
            case RAW_CONTACTS: {
                contentType = "vnd.android.cursor.dir/privacy_raw_contact";
                break;
            }
            default: {
                throw new IllegalArgumentException(mDbHelper.exceptionMessage(uri));
            }
        }
        return contentType;
    }
}
