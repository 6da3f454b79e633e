/*
 * Answers two questions for call and message blocking from rows kept in the holiday-mode content
 * provider: whether holiday mode is in effect right now, and whether a number lies outside the
 * contact group picked for it. isHolidayMode reads the state rows and passes the on flag, the
 * always flag and the start and end times to isTimeCompare, which checks the current clock time.
 * isHolidayModeContacts reads the stored group value and sends the number to a matching lookup in
 * the phone contacts or in this provider's own contacts table. insertCallLog and
 * insertOrUpdateIncomingCall record blocked calls, and the latter counts repeated calls from one
 * number inside a three-minute window. Every method is static and keeps no state of its own
 * between calls.
 */
package com.oppo.blacklist.holidaymode;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.provider.oppo.CallLog;
import android.provider.oppo.Telephony;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.oppo.blacklist.utils.BlockUtils;

/**
 * Each method opens its own cursor and closes it in a finally block, so an early return inside a
 * loop still releases it.
 */
public class HolidayMode {

    private static final String TAG = "HolidayMode";
    /**
     * One authority serves the three table URIs below, so all contacts, states and incoming-call
     * rows come from the same provider.
     */
    public static final String AUTHORITY = "com.oppo.holidaymode.db.HolidayModeProvider";

    /**************** holiday mode contacts *******************/
    public static final String CONTACTS_TABLE_NAME = "holidaymode_contacts";
    public static final Uri CONTENT_URI_CONTACTS = Uri
            .parse("content://" + AUTHORITY + "/" + CONTACTS_TABLE_NAME);
    public static final String[] PROJECTION_CONTACTS = new String[] {
            "_id", "cts_id", "name", "number"
    };

    public static final String ID = "_id";
    public static final String CONTACTS_ID = "cts_id";
    public static final String CONTACTS_NAME = "name";
    public static final String CONTACTS_NUMBER = "number";

    /**
     * These are the exact texts stored as the value of the contacts-group state row, and
     * isHolidayModeContacts compares against them with equals, so case and spacing must match.
     */
    public static final String CONTACTS_NONE = "none";
    public static final String CONTACTS_MY_COLLECTION = "my collection";
    public static final String CONTACTS_ALL = "all";
    public static final String CONTACTS_USER_DEFINED = "user defined";

    /******************** holiday mode states *********************/
    public static final String STATES_TABLE_NAME = "holidaymode_states";
    public static final Uri CONTENT_URI_STATES = Uri
            .parse("content://" + AUTHORITY + "/" + STATES_TABLE_NAME);
    /**
     * isHolidayMode reads these columns by position, 1 for the name and 2 for the value, so the
     * order here must not change.
     */
    public static final String[] PROJECTION_STATES = new String[] {
            "_id", "name", "value"
    };

    public static final String STATES_NAME = "name";
    public static final String STATES_VALUE = "value";

    /**
     * Row names in the states table; isHolidayMode uses the first four and isContactsGroup the
     * last.
     */
    public static final String STATES_HOLIDAY_MODE = "states_holiday_mode";
    public static final String STATES_HOLIDAY_MODE_ALWAYS = "states_holiday_mode_always";
    public static final String STATES_HOLIDAY_MODE_TIME_START = "states_holiday_mode_time_start";
    public static final String STATES_HOLIDAY_MODE_TIME_END = "states_holiday_mode_time_end";
    public static final String STATES_HOLIDAY_MODE_CONTACTS_GROUP = "states_holiday_mode_contacts_group";

    /**
     * Bounds for the period that wraps past midnight; since hours stop at 23, "24:00" sorts after
     * every formatted time of the day.
     */
    public static final String TIME_00_00 = "00:00";
    public static final String TIME_24_00 = "24:00";

    /******************* block incoming call *********************/
    public static final String INCOMING_CALL_TABLE_NAME = "holidaymode_incoming_call";
    public static final Uri CONTENT_URI_INCOMING_CALL = Uri
            .parse("content://" + AUTHORITY + "/" + INCOMING_CALL_TABLE_NAME);
    /**
     * insertOrUpdateIncomingCall reads by position: 1 is the number, 2 the first call time, 5 the
     * count and 6 the permit text, so this order is fixed.
     */
    public static final String[] PROJECTION_INCOMING_CALL = new String[] {
            "_id", "call_number", "call_first", "call_second", "call_third", "call_count", "call_permit"
    };

    public static final String INCOMING_CALL_NUMBER = "call_number";
    public static final String INCOMING_CALL_FIRST = "call_first";
    public static final String INCOMING_CALL_SECOND = "call_second";
    public static final String INCOMING_CALL_THIRD = "call_third";
    public static final String INCOMING_CALL_COUNT = "call_count";
    public static final String INCOMING_CALL_PERMIT = "call_permit";

    /**
     * Three minutes in milliseconds, 3 * 60 * 1000, measured from the first recorded call of a
     * number.
     */
    public static final long KEY_TIME_3_MINUTES = 180000;

    /******************** block incoming sms ********************/
    public static final String NEW_SMS = "android.intent.action.NEW_SMS_TO_BLACKLIST";
    public static final String NEW_CLOUD_SMS = "android.intent.action.NEW_CLOUD_SMS_TO_BLACKLIST";
    public static final String NEW_WAPPUSH = "android.intent.action.NEW_WAPPUSH_TO_BLACKLIST";
    public static final String NEW_CLOUD_WAPPUSH = "android.intent.action.NEW_CLOUD_WAPPUSH_TO_BLACKLIST";
    public static Uri mSmsUri = Uri.parse("content://sms/inbox");

    public static final String KEY_MSG_BODY = "body";
    public static final String KEY_SERVICE_CENTER = "service_center";
    public static final String KEY_PHONE_NUMNER = "PHONE_NUMBER";

    /**
     * Returns false when the number matches an entry of the chosen group, or when no group is
     * stored; returns true when the group is "none", holds an unknown value, or the number is not
     * in the group.
     */
    public static boolean isHolidayModeContacts(Context context, String number) {
        boolean ret = false;
        String contactsGroup = isContactsGroup(context);
        // No group row, or a null cursor from the provider, gives null here and so false.
        if(contactsGroup == null){
            ret = false;
        } else if (contactsGroup.equals(CONTACTS_NONE)) {
            ret = true;
            Log.i(TAG, "dzc isHolidayModeContacts = " + ret);
        } else if (contactsGroup.equals(CONTACTS_MY_COLLECTION)) {
            ret = isMyCollection(context, number);
        } else if (contactsGroup.equals(CONTACTS_ALL)) {
            ret = isContactsAll(context, number);
        } else if (contactsGroup.equals(CONTACTS_USER_DEFINED)) {
            ret = isContactsUserDefined(context, number);
        } else {
            // A value that matches none of the four group texts is treated the same as "none".
            ret = true;
            Log.i(TAG, "dzc isHolidayModeContacts = " + ret);
        }
        return ret;
    }

    /**
     * Returns the value of the first row named for the contacts group, or null when no such row
     * exists or the query yields no cursor.
     */
    private static String isContactsGroup(Context context) {
        String[] projection = new String[] {
                "value"
        } ;
        Cursor cursor = null;
        cursor = context.getContentResolver().query(CONTENT_URI_STATES, projection, "name = '"
                + STATES_HOLIDAY_MODE_CONTACTS_GROUP + "'", null, null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    Log.i(TAG, "dzc isContactsGroup  value = " + value);
                    return value;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Looks the number up among starred phone entries and returns false on a match, true
     * otherwise, including when the query yields no cursor.
     */
    private static boolean isMyCollection(Context context, String number) {
        boolean ret = true;
        String[] projection = new String[] {
            Phone.NUMBER
        };
        String selection;
        String[] selectionArgs;
        String strNumber;
        Cursor cursor = null;
        // Longer numbers match on their last seven characters, so "+8613812345678" becomes the
        // argument "%2345678" and matches stored forms with or without a country code.
        if(number != null && number.length() > 7){
            selection = Phone.STARRED + " =  1 AND " + Phone.NUMBER + " like ?";
            selectionArgs = new String[] { "%" + number.substring(number.length() - 7, number.length()) };
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, selection, selectionArgs, null);
        }else{
            // Numbers of seven characters or fewer must match exactly; a null number is sent
            // through String.valueOf as the text "null".
            selection = Phone.STARRED + " =  1 AND " + Phone.NUMBER + " = ?";
            selectionArgs = new String[] { String.valueOf(number) };
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, selection, selectionArgs, null);
        }

        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    strNumber = cursor.getString(0);
                    Log.i(TAG, "dzc isContactsGroup  strNumber = " + strNumber);
                    if(number != null && number.length() > 7){
                        // The suffix is checked again on each returned row, so only a row whose
                        // stored number really ends with those seven characters counts as a match.
                        if(strNumber.endsWith(number.substring(number.length() - 7, number.length()))){
                            ret = false;
                            return ret;
                        }
                    }else{
                        if (strNumber.equals(number)) {
                            ret = false;
                            return ret;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    /**
     * Same lookup and return rule as isMyCollection, but over every phone entry with no starred
     * filter.
     */
    private static boolean isContactsAll(Context context, String number) {
        boolean ret = true;
        String[] projection = new String[] {
            Phone.NUMBER
        };
        String selection;
        String[] selectionArgs;
        String strNumber;
        Cursor cursor = null;
        if(number != null && number.length() > 7){
            selection = Phone.NUMBER + " like ?";
            selectionArgs = new String[] { "%" + number.substring(number.length() - 7, number.length()) };
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, selection, selectionArgs, null);
        }else{
            selection = Phone.NUMBER + " = ?";
            selectionArgs = new String[] { String.valueOf(number) };
            cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, selection, selectionArgs, null);
        }

        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    strNumber = cursor.getString(0);
                    Log.i(TAG, "dzc isContactsAll  strNumber = " + strNumber);
                    if(number != null && number.length() > 7){
                        if(strNumber.endsWith(number.substring(number.length() - 7, number.length()))){
                            ret = false;
                            return ret;
                        }
                    }else{
                        if (strNumber.equals(number)) {
                            ret = false;
                            return ret;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    /**
     * Same suffix or exact matching as the two contact lookups, but against the numbers kept in
     * this provider's own contacts table.
     */
    private static boolean isContactsUserDefined(Context context, String number) {
        boolean ret = true;
        String[] projection = new String[] {
                CONTACTS_NUMBER
        };
        String selection;
        String[] selectionArgs;
        String strNumber;
        Cursor cursor = null;
        if(number != null && number.length() > 7){
            selection = CONTACTS_NUMBER + " like ?";
            selectionArgs = new String[] { "%" + number.substring(number.length() - 7, number.length()) };
            cursor = context.getContentResolver().query(CONTENT_URI_CONTACTS, projection, selection, selectionArgs, null);
        } else{
            selection = CONTACTS_NUMBER + " = ?";
            selectionArgs = new String[] { String.valueOf(number) };
            cursor = context.getContentResolver().query(CONTENT_URI_CONTACTS, projection, selection, selectionArgs, null);
        }
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    strNumber = cursor.getString(0);
                    if(number != null && number.length() > 7){
                        if(strNumber.endsWith(number.substring(number.length() - 7, number.length()))){
                            ret = false;
                            return ret;
                        }
                    } else{
                        if (strNumber.equals(number)) {
                            ret = false;
                            return ret;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }

    /**
     * Collects the four holiday-mode settings from the states table; missing rows leave on and
     * always false and both times null, which makes the result false.
     */
    public static boolean isHolidayMode(Context context) {
        boolean holidayModeOn = false;
        boolean alwaysOn = false;
        String startTime = null;
        String endTime = null;
        Cursor cursor = null;
        cursor = context.getContentResolver().query(CONTENT_URI_STATES, PROJECTION_STATES, null,null,null);

        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    // Rows with other names are ignored, and if a name appears twice the later row
                    // wins.
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToPosition(i);
                        String name = cursor.getString(1);
                        String value = cursor.getString(2);
                        if(name.equals(STATES_HOLIDAY_MODE)){
                            // Boolean.valueOf gives true only for the text "true" in any case;
                            // null or any other text gives false.
                            holidayModeOn = Boolean.valueOf(value);
                        }else if(name.equals(STATES_HOLIDAY_MODE_ALWAYS)){
                            alwaysOn = Boolean.valueOf(value);
                        }else if(name.equals(STATES_HOLIDAY_MODE_TIME_START)){
                            startTime = value;
                        }else if(name.equals(STATES_HOLIDAY_MODE_TIME_END)){
                            endTime = value;
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        Log.i(TAG, "dzc isHolidayMode  holidayModeOn = " + holidayModeOn);
        Log.i(TAG, "dzc isHolidayMode  alwaysOn = " + alwaysOn);
        Log.i(TAG, "dzc isHolidayMode  startTime = " + startTime);
        Log.i(TAG, "dzc isHolidayMode  endTime = " + endTime);

        return isTimeCompare(holidayModeOn, alwaysOn, startTime, endTime);
    }

    /**
     * Needs the on flag; always-on then wins, otherwise the current minute must fall within start
     * and end, both ends inclusive.
     */
    private static boolean isTimeCompare(boolean holidayModeOn, boolean alwaysOn, String startTime, String endTime) {
        boolean ret = false;

        if (holidayModeOn == true) {
            if (alwaysOn == true) {
                ret = true;
            } else {
                Log.i(TAG, "dzc timeCompare alwaysOn = " + alwaysOn);
                Time t = new Time();
                t.setToNow();
                int hour = t.hour;
                int minute = t.minute;
                // Zero-padded "HH:mm" text sorts in the same order as the times it stands for,
                // which is what makes the compareTo checks below work.
                String timeString = getTimeFormat(hour) + ":" + getTimeFormat(minute);
                Log.i(TAG, "dzc timeCompare timeString = " + timeString);
                // A missing or empty start or end time leaves the result false, and so does a
                // start equal to the end, since neither branch below matches.
                if (endTime != null && !"".equals(endTime) && timeString != null && !"".equals(timeString) && startTime != null && !"".equals(startTime)) {
                    if (endTime.compareTo(startTime) > 0){
                        Log.i(TAG, "dzc timeCompare endTime.compareTo(startTime) > 0");
                        // With "08:00" to "18:00", a time of "12:30" is inside and "18:01" is not.
                        if (timeString.compareTo(startTime) >= 0 && timeString.compareTo(endTime) <= 0) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    } else if (endTime.compareTo(startTime) < 0){
                        // the period wraps past midnight
                        Log.i(TAG, "dzc timeCompare endTime.compareTo(startTime) < 0");
                        // With "22:00" to "06:00", "23:15" passes the first test, "05:59" the
                        // second, and "12:00" fails both.
                        if (timeString.compareTo(startTime) >= 0 && timeString.compareTo(TIME_24_00) <= 0 || timeString.compareTo(TIME_00_00) >= 0 && timeString.compareTo(endTime) <= 0) {
                            ret = true;
                        } else {
                            ret = false;
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Pads to two digits so "HH:mm" keeps a fixed width: 7 gives "07", 45 stays "45".
     */
    private static String getTimeFormat(int time) {
        String timeString = null;
        if(time < 10){
            timeString = "0" + String.valueOf(time);
        }else{
            timeString = String.valueOf(time);
        }
        return timeString;
    }

    /**
     * Reports the PowerManager screen state as is; the caller decides what to do with it.
     */
    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        Log.i(TAG, "dzc isScreenOn = " + isScreenOn);
        return isScreenOn;
    }

    /**
     * Reads the caller's number from the "PHONE_NUMBER" extra of the intent; gives null when the
     * extra is absent.
     */
    public static String getPhoneNumber(Context context, Intent intent) {
        return intent.getStringExtra(KEY_PHONE_NUMNER);
    }

    /**
     * Adds a call-log entry for a blocked call, flagged new and stamped with the current time,
     * then broadcasts a pop-up request whose back action opens the call list.
     */
    public static void insertCallLog(Context context, String number, Intent intent) {
        Log.i(TAG, "dzc insertCallLog = " + number);
        ContentValues values = new ContentValues();
        // An empty or null number is stored as "-1", so the row always has a number.
        values.put(CallLog.Calls.NUMBER, TextUtils.isEmpty(number) ? "-1" : number);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.TYPE, 3);
        values.put(CallLog.Calls.NEW, 1);
        // The slot comes from the intent; when no SIM info exists for that slot the entry is
        // stored with simid -1.
        int slotId = BlockUtils.getSlotId(context, intent);
        Telephony.SIMInfo simInfo = Telephony.SIMInfo.getSIMInfoBySlot(context, slotId);
        int simId = -1;
        if (simInfo != null) {
            simId = (int) simInfo.mSimId;
        }
        values.put("simid", simId);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        Intent callLogIntent = new Intent(Intent.ACTION_VIEW, null);
        callLogIntent.setType("vnd.android.cursor.dir/calls");
        // The pending intent opens the call list view and travels in the broadcast extra
        // "backPendingIntent".
        PendingIntent backIntent = PendingIntent.getActivity(context, 0, callLogIntent, 0);
        Intent popUpIntent = new Intent("android.intent.action.OPPO_PHONE_POP_UP");
        popUpIntent.putExtra("backPendingIntent", backIntent);
        context.sendBroadcast(popUpIntent);
    }

    // Returns false when a call from the same number gets through: the third call
    // within three minutes of the first one, or any later call while still permitted.
    public static boolean insertOrUpdateIncomingCall(Context context, String number) {
        boolean ret = false;
        // With the reminder setting off (0, also the default when unset) the call is reported as
        // blocked and the table is not read or written.
        int callReminderMode = Settings.System.getInt(context.getContentResolver(), "holiday_call_reminder_mode_enabled", 0);
        if (callReminderMode == 0) {
            ret = true;
        } else {
            boolean needInsert = false;

            Cursor cursor = null;
            // Every stored row is scanned, not only those for this number, so expired rows of
            // other numbers are cleaned up on the way.
            cursor = context.getContentResolver().query(CONTENT_URI_INCOMING_CALL, PROJECTION_INCOMING_CALL, null, null, null);

            if (null != cursor) {
                try {
                    if (cursor.moveToFirst()) {
                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            String tempNumber = cursor.getString(1);
                            long callFirst = cursor.getLong(2);
                            int callCount = cursor.getInt(5);
                            String callPermit = cursor.getString(6);
                            long now = System.currentTimeMillis();
                            // Past the three-minute window, rows not yet permitted are deleted;
                            // permitted rows are kept but no longer match, so a later call from
                            // that number starts a new row with count 1.
                            if (now > callFirst + KEY_TIME_3_MINUTES) {
                                if (callPermit.equals("false")) {
                                    context.getContentResolver().delete(CONTENT_URI_INCOMING_CALL, INCOMING_CALL_NUMBER + " = ?", new String[] { String.valueOf(tempNumber) });
                                }
                            } else {
                                // Inside the window, a number already permitted gets through at
                                // once without changing its row.
                                if (tempNumber.equals(number)) {
                                    if (callPermit.equals("true")) {
                                        Log.i(TAG, "dzc insertOrUpdateIncomingCall state = " + false);
                                        return false;
                                    } else {
                                        // Example: first call inserts count 1 and returns true, a
                                        // second within three minutes sets count 2 and returns
                                        // true, a third sets count 3 and permit "true" and returns
                                        // false.
                                        switch (callCount) {
                                            case 1:
                                                ContentValues values = new ContentValues();
                                                values.put(INCOMING_CALL_SECOND, now);
                                                values.put(INCOMING_CALL_COUNT, 2);
                                                context.getContentResolver().update(CONTENT_URI_INCOMING_CALL, values, INCOMING_CALL_NUMBER + " = ?", new String[] { tempNumber });
                                                break;

                                            case 2:
                                                ContentValues values2 = new ContentValues();
                                                values2.put(INCOMING_CALL_THIRD, now);
                                                values2.put(INCOMING_CALL_COUNT, 3);
                                                values2.put(INCOMING_CALL_PERMIT, "true");
                                                context.getContentResolver().update(CONTENT_URI_INCOMING_CALL, values2, INCOMING_CALL_NUMBER + " = ?", new String[] { tempNumber });
                                                Log.i(TAG, "dzc insertOrUpdateIncomingCall state = " + false);
                                                return false;

                                            default:
                                                break;
                                        }
                                        // Set once a matching row inside the window was updated,
                                        // so the insert below is skipped for this call.
                                        needInsert = true;
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            // Reached with the flag still false when the number had no row inside the window; it
            // starts a new record with count 1, unused second and third times of -1 and permit
            // "false".
            if (!needInsert) {
                ContentValues values = new ContentValues();
                values.put(INCOMING_CALL_NUMBER, number);
                values.put(INCOMING_CALL_FIRST, System.currentTimeMillis());
                values.put(INCOMING_CALL_SECOND, -1);
                values.put(INCOMING_CALL_THIRD, -1);
                values.put(INCOMING_CALL_COUNT, 1);
                values.put(INCOMING_CALL_PERMIT, "false");
                context.getContentResolver().insert(CONTENT_URI_INCOMING_CALL, values);
            }
            Log.i(TAG, "dzc insertOrUpdateIncomingCall state = " + true);
            ret = true;
        }
        return ret;
    }
}
