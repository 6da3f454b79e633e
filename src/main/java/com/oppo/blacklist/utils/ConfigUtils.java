/*
 * Reads and writes named integer switches in the block provider's Config table through the content
 * resolver. It also hands the master switch and notification cancelling on to BlockUtils. getValue
 * is the only query: getStatus treats any value above zero as on, and getBlockRule falls back to
 * the blacklist rule.
 */
package com.oppo.blacklist.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.oppo.blacklist.provider.BlacklistConstDefine.Config;

/**
 * Switches kept in the provider's Config table.
 */
public final class ConfigUtils {
    /**
     * Id passed to BlockUtils.cancelNotification; the locale-change test in BlacklistActivityTest
     * posts its notification under the same 888.
     */
    private static final int NOTIFY_ID = 888;

    private ConfigUtils() {
    }

    /**
     * Only the first matching row counts, and column 1 is VALUE because the projection puts NAME
     * first. A null cursor or no matching row yields defaultValue, so getStatus reads an unknown
     * name as 0, which is off.
     */
    private static long getValue(Context context, String name, long defaultValue) {
        Cursor cursor = context.getContentResolver().query(Config.CONFIG_CONTENT_URI,
                new String[] {Config.NAME, Config.VALUE}, Config.NAME + "=?", new String[] {name}, null);
        long value = defaultValue;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getLong(1);
            }
            cursor.close();
        }
        return value;
    }

    public static boolean getStatus(Context context, String name) {
        return getValue(context, name, 0) > 0;
    }

    /**
     * Stores 1 or 0 in the row picked by name, which getStatus then reads back as true or false.
     */
    public static void updateNotifySwitch(Context context, String name, boolean on) {
        ContentValues values = new ContentValues();
        values.put(Config.VALUE, on ? 1 : 0);
        context.getContentResolver().update(Config.CONFIG_CONTENT_URI, values, Config.NAME + "=?",
                new String[] {name});
    }

    /** the list screens follow the master switch */
    public static boolean getSwitchSatus(Context context) {
        return BlockUtils.getBlockSetting(context);
    }

    public static void cancelNotify(Context context) {
        BlockUtils.cancelNotification(context, NOTIFY_ID);
    }

    /**
     * Returns Config.RULE_BLACKLIST when the query gives no cursor or no CONFIG_RULE row.
     */
    public static long getBlockRule(Context context) {
        return getValue(context, Config.CONFIG_RULE, Config.RULE_BLACKLIST);
    }
}
