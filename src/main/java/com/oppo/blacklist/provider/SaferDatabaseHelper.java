/*
 * Creates the SQLite schema at version 1 through one helper shared by the process. The schema
 * holds call and SMS block logs, a config table, three number lists with one shared column set,
 * and a user-mark table. On creation it seeds the config rows with defaults and fills the default
 * SMS whitelist from string-array resources.
 */
package com.oppo.blacklist.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.PhoneNumberUtils;

import com.oppo.blacklist.R;

/**
 * The database behind BlacklistProvider.
 */
public class SaferDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "blacklist.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Shared instance; getInstance builds it from the application context, so one helper serves
     * every caller.
     */
    private static SaferDatabaseHelper sInstance;

    /**
     * Config rows seeded on creation: every key that the code reads, all on but the call-block beep and the
     * website notice (0).
     */
    private static final String[][] CONFIG_DEFAULTS = {
        {BlacklistConstDefine.Config.CONFIG_NOTIFY_BLOCK, "1"},
        {BlacklistConstDefine.Config.CONFIG_BLOCK_SETTING_SWITCH, "1"},
        {BlacklistConstDefine.Config.CONFIG_RULE, String.valueOf(BlacklistConstDefine.Config.RULE_SMART)},
        {BlacklistConstDefine.Config.CONFIG_BLOCK_CALL_BEEP_SWITCH, "0"},
        {BlacklistConstDefine.Config.CONFIG_PHONE_BLACKLIST_NAME, "1"},
        {BlacklistConstDefine.Config.CONFIG_SMS_BLACKLIST_NAME, "1"},
        {BlacklistConstDefine.Config.CONFIG_NOTIFY_WEBSITE, "0"},
    };

    private final Resources mResources;

    private SaferDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Kept for onCreate, which runs later, on the first database open, and reads the whitelist
        // arrays.
        mResources = context.getResources();
    }

    public static synchronized SaferDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SaferDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER, new INTEGER DEFAULT 0, number_type INTEGER, number_label TEXT,"
                + " name TEXT, photo_id INTEGER DEFAULT 0, simid INTEGER DEFAULT 0)");
        // name is UNIQUE, so each config key has at most one row.
        db.execSQL("CREATE TABLE Config (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value INTEGER)");
        // Blacklist, SMS whitelist and default whitelist all use these columns. reverse_number is
        // UNIQUE, so a number appears at most once per list. When an insert leaves them out, type
        // defaults to 3 and contactid to -1.
        String listColumns = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT,"
                + " reverse_number TEXT UNIQUE, simid INTEGER DEFAULT 0, type INTEGER DEFAULT 3,"
                + " photoid INTEGER DEFAULT 0, contactid INTEGER DEFAULT -1)";
        db.execSQL("CREATE TABLE blacklist" + listColumns);
        db.execSQL("CREATE TABLE sms_whitelist" + listColumns);
        db.execSQL("CREATE TABLE default_sms_whitelist" + listColumns);
        db.execSQL("CREATE TABLE fire_wall_log_sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
                + " body TEXT, date INTEGER, read INTEGER DEFAULT 0, type INTEGER, simid INTEGER DEFAULT 0,"
                + " firewall_log_description TEXT, firewall_log_time INTEGER, name TEXT,"
                + " photo_id INTEGER DEFAULT 0, subject TEXT)");
        db.execSQL("CREATE TABLE sogou_user_mark (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " markcontent TEXT, marknumber TEXT, type INTEGER)");

        for (String[] config : CONFIG_DEFAULTS) {
            ContentValues values = new ContentValues();
            values.put(BlacklistConstDefine.Config.NAME, config[0]);
            // Values are stored as integers, so each default string is parsed with Long.parseLong.
            values.put(BlacklistConstDefine.Config.VALUE, Long.parseLong(config[1]));
            db.insert(BlacklistConstDefine.Config.CONFIG_TABLE, null, values);
        }

        String[] names = mResources.getStringArray(R.array.default_sms_whitelist_name);
        String[] numbers = mResources.getStringArray(R.array.default_sms_whitelist_number);
        // The two arrays are paired by index and the loop follows the number array, so the name
        // array needs at least as many entries.
        for (int i = 0; i < numbers.length; i++) {
            ContentValues values = new ContentValues();
            values.put("name", names[i]);
            values.put("number", numbers[i]);
            // Stored stripped and reversed, so 123-45 becomes 54321. A repeated number breaks the
            // UNIQUE constraint, and insert skips that row.
            values.put("reverse_number", PhoneNumberUtils.getStrippedReversed(numbers[i]));
            db.insert("default_sms_whitelist", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
