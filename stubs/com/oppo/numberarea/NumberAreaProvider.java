/*
 * Stand-in for the phone's number-area provider (content://inquirenoarea/phoneno/<number>, column cityname),
 * outside code that cannot be had. It hands on to the platform's offline number geocoder: the number is read
 * for region CN and its place described in Chinese. It is the host's part: the tests and the start register
 * it, the app's manifest does not.
 */
package com.oppo.numberarea;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.i18n.phonenumbers.NumberParseException;
import com.android.i18n.phonenumbers.PhoneNumberUtil;
import com.android.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;

public class NumberAreaProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"cityname"});
        try {
            String city = PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(
                    PhoneNumberUtil.getInstance().parse(uri.getLastPathSegment(), "CN"), Locale.SIMPLIFIED_CHINESE);
            if (!TextUtils.isEmpty(city)) {
                cursor.addRow(new Object[] {city});
            }
        } catch (NumberParseException e) {
            // no place for what is not a number
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
