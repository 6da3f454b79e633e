/*
 * Call-side Blocker. Its switch is the "phone_blacklist_switch" row of the blacklist config
 * provider, and it builds a PhoneDetector from the intent's number and SIM id extras.
 */
package com.oppo.blacklist.block;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.oppo.blacklist.detect.Detector;
import com.oppo.blacklist.detect.PhoneDetector;
import com.oppo.blacklist.detect.PhoneEntity;
import com.oppo.blacklist.provider.BlacklistConstDefine;

public class PhoneBlocker implements Blocker {
    private static final boolean DEBUG = true;
    private static final String TAG = "PhoneBlocker";
    private static final String KEY_PHONE_NUMBER = "PHONE_NUMBER";

    @Override
    public boolean isBlockOpened(Context context) {
        if (DEBUG) {
            Log.d(TAG, "isBlockOpened()--------");
        }
        ContentResolver cr = context.getContentResolver();
        // Filters rows by name; column 1 of the projection holds the value.
        Cursor cursor = cr.query(BlacklistConstDefine.Config.CONFIG_CONTENT_URI, 
                new String[] {"name", "value"}, 
                "name=?",
                new String[] {"phone_blacklist_switch"}, 
                null);
        if (cursor == null) {
            Log.d(TAG, "cursor is null!");
            return false;
        }

        // A null cursor, an empty result and a failed moveToFirst all count as the switch being
        // closed.
        if (cursor.getCount() < 1) {
            Log.d(TAG, "cursor count is zero!");
            cursor.close();
            return false;
        }
        
        try {
            if (!cursor.moveToFirst()) {
                cursor.close();                              
                return false;
            }
            // Any positive value means open, so 1 gives true and 0 gives false; an exception is
            // logged and treated as closed.
            int value = cursor.getInt(1);
            cursor.close();
            return value > 0;
        } catch (Exception e) {
            Log.d(TAG, "there has some exception occurs!");
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public Detector createDetector(Context context, Intent intent) {

        PhoneEntity entity = new PhoneEntity();
        // A missing PHONE_NUMBER extra leaves the number null; simId defaults to 0.
        entity.mPhoneNumber = intent
                .getStringExtra(KEY_PHONE_NUMBER);
        entity.mSimId = intent.getIntExtra("simId", 0);
        
        PhoneDetector detector = new PhoneDetector(context, entity);
        return detector;
    }
}
