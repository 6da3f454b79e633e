/*
 * Static helpers that read and write the app's preference switches and work with the block lists,
 * block logs and contacts through content providers. Every preference call uses the default
 * SharedPreferences of the application context, so all callers see the same values. Membership
 * checks append the number to a provider URI and count the matching rows. Marking a log thread
 * read sets its flag to 1, which lowers the counts behind the block notification text.
 */
package com.oppo.blacklist.utils;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.oppo.blacklist.R;
import com.oppo.blacklist.block.AbstractPhoneMsgReceiver;
import com.oppo.blacklist.provider.BlacklistConstDefine;
import com.oppo.blacklist.provider.BlacklistConstDefine.BlacklistTable;
import com.oppo.blacklist.provider.BlacklistConstDefine.DefaultSMSWhitelistTable;
import com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogCall;
import com.oppo.blacklist.provider.BlacklistConstDefine.FirewallLogSms;
import com.oppo.blacklist.provider.BlacklistConstDefine.SMSWhitelistTable;
import com.oppo.blacklist.provider.BlacklistProvider;

/**
 * Static helpers shared by the screens, receivers and services.
 */
public final class BlockUtils {
    /** the master switch, also the key of its preference in the settings tab */
    private static final String KEY_BLOCK_SETTING = "blocksetting_switch";

    private BlockUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so the same preference file is read whichever Context is
        // passed.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean getBlockSetting(Context context) {
        // Unset means off, so blocking stays disabled until the switch is first saved.
        return prefs(context).getBoolean(KEY_BLOCK_SETTING, false);
    }

    public static void setBlockSetting(Context context, boolean on) {
        // commit writes synchronously; its success result is not passed on.
        prefs(context).edit().putBoolean(KEY_BLOCK_SETTING, on).commit();
    }

    /** the popup_blacklist_* flags of the consent dialogs */
    public static boolean getBlacklistSetting(Context context, String key) {
        // A flag that was never set reads as false.
        return prefs(context).getBoolean(key, false);
    }

    public static void setBlacklistSetting(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /** number marks and library updates go to the network only while blocking is on */
    public static boolean checkUpdateStrangers(Context context) {
        return getBlockSetting(context);
    }

    public static int getSlotId(Context context, Intent intent) {
        // Slot 0 when the intent has no subscription extra.
        return intent.getIntExtra(AbstractPhoneMsgReceiver.SUBSCRIPTION_KEY, 0);
    }

    private static int count(Context context, Uri uri, String selection, String[] args) {
        // Counts by loading the matching rows; a null cursor, as from an unknown URI, counts as 0.
        Cursor cursor = context.getContentResolver().query(uri, null, selection, args, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /** "new blocked" notification text from the unread blocked calls and SMS */
    public static String getBlockNotifyDescribe(Context context) {
        // Rows with NEW or READ at 0 are the ones not yet seen; markCallBlockAsRead and
        // markSmsBlockAsReaded set them to 1.
        int calls = count(context, FirewallLogCall.CALLSLOG_CONTENT_URI, FirewallLogCall.NEW + "=0", null);
        int sms = count(context, FirewallLogSms.CONTENT_URI, FirewallLogSms.READ + "=0", null);
        Resources res = context.getResources();
        // With 2 calls and 3 SMS, the result is the call plural for 2 followed by the appended SMS
        // plural for 3. With no calls, the SMS plural is used even when sms is 0.
        if (calls > 0 && sms > 0) {
            return res.getQuantityString(R.plurals.title_block_phone, calls, calls)
                    + res.getQuantityString(R.plurals.title_block_sms_append, sms, sms);
        } else if (calls > 0) {
            return res.getQuantityString(R.plurals.title_block_phone, calls, calls);
        }
        return res.getQuantityString(R.plurals.title_block_sms, sms, sms);
    }

    /**
     * Cancels this app's notification with that id and no tag.
     */
    public static void cancelNotification(Context context, int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public static boolean isInWhiteList(Context context, String number) {
        // A null or empty number returns false without a query; otherwise any row under the number
        // lookup URI counts as listed.
        return !TextUtils.isEmpty(number) && count(context,
                Uri.withAppendedPath(SMSWhitelistTable.SMS_WHITELIST_NUMBER_CONTENT_URI, number), null, null) > 0;
    }

    public static boolean isInDefaultSmsWhiteList(Context context, String number) {
        return !TextUtils.isEmpty(number) && count(context, Uri.withAppendedPath(
                DefaultSMSWhitelistTable.DEFAULT_SMS_WHITELIST_NUMBER_CONTENT_URI, number), null, null) > 0;
    }

    /** on the blacklist as an ordinary (not secure) entry */
    public static boolean isInBlackListNormalNumber(Context context, String number) {
        // The selection TYPE <> TYPE_SECURE drops secure entries, so a number listed only as
        // secure returns false.
        return !TextUtils.isEmpty(number) && count(context,
                Uri.withAppendedPath(BlacklistTable.BLACKLIST_BLOCK_SMS_AND_CALL_CONTENT_URI, number),
                BlacklistTable.TYPE + "<>?", new String[] {String.valueOf(BlacklistTable.TYPE_SECURE)}) > 0;
    }

    /**
     * Each insert gets the contact's display name (null if none), the default contact id and
     * TYPE_BLOCK_BOTH. The result is the Uri the provider returns for the new row.
     */
    private static Uri insertNumber(Context context, Uri uri, String number) {
        ContentValues values = new ContentValues();
        values.put(BlacklistTable.NUMBER, number);
        values.put(BlacklistTable.NAME, getContactsName(context, number));
        values.put(BlacklistTable.CONTACTID, BlacklistProvider.DEFAULT_CONTACT_ID);
        values.put(BlacklistTable.TYPE, BlacklistTable.TYPE_BLOCK_BOTH);
        return context.getContentResolver().insert(uri, values);
    }

    public static Uri insertBlackNumber(Context context, String number) {
        return insertNumber(context, BlacklistTable.BLACKLIST_CONTENT_URI, number);
    }

    public static Uri insertWhiteNumber(Context context, String number) {
        // Whitelist rows use the same BlacklistTable column names, because the tables share one
        // column set.
        return insertNumber(context, SMSWhitelistTable.SMS_WHITELIST_CONTENT_URI, number);
    }

    public static String getContactsName(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        String name = null;
        // The number is Uri-encoded into the PhoneLookup filter path. The first match's display
        // name is returned, or null when nothing matches or the query gives no cursor.
        Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }

    /** as the list deletes an entry: a picked contact's by its contact id, else the number's own entry */
    private static int removeNumber(Context context, Uri uri, String number, int contactId) {
        ContentResolver resolver = context.getContentResolver();
        // With the default contact id, the contact-id delete is skipped; any other id deletes by
        // that id first.
        int count = contactId == BlacklistProvider.DEFAULT_CONTACT_ID ? 0
                : resolver.delete(uri, BlacklistTable.CONTACTID + "=?", new String[] {String.valueOf(contactId)});
        if (count <= 0) {
            // Only when nothing was deleted by contact id does it delete by the stripped, reversed
            // number after removeNumberPrefix, the form kept in reverse_number.
            count = resolver.delete(uri, BlacklistTable.REVERSE_NUMBER + "=?", new String[] {
                    PhoneNumberUtils.getStrippedReversed(BlacklistConstDefine.removeNumberPrefix(number))});
        }
        // Returns the number of rows deleted, or 0 if neither match found any.
        return count;
    }

    public static int removeNumberInBlacklist(Context context, String number, int contactId) {
        return removeNumber(context, BlacklistTable.BLACKLIST_CONTENT_URI, number, contactId);
    }

    public static int removeNumberInWhitelist(Context context, String number, int contactId) {
        return removeNumber(context, SMSWhitelistTable.SMS_WHITELIST_CONTENT_URI, number, contactId);
    }

    private static void markThreadRead(ContentResolver resolver, Uri threadUri, String column, String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(column, 1);
        // Sets the column to 1 on the rows the provider matches for this number; an empty number
        // does nothing.
        resolver.update(Uri.withAppendedPath(threadUri, number), values, null, null);
    }

    public static void markCallBlockAsRead(ContentResolver resolver, String number, int simId) {
        // Sets NEW to 1 for the number's blocked calls, so they drop out of the count in
        // getBlockNotifyDescribe.
        markThreadRead(resolver, FirewallLogCall.CONTENT_URI_FILTER_BY_NUMBER, FirewallLogCall.NEW, number);
    }

    public static void markSmsBlockAsReaded(ContentResolver resolver, String number) {
        // Sets READ to 1 for the number's blocked SMS thread, with the same effect on the SMS
        // count.
        markThreadRead(resolver, FirewallLogSms.CONTENT_URI_VIEW_SINGLE_THREAD, FirewallLogSms.READ, number);
    }

    /** the time of today's entries, the date of older ones */
    public static String formatTimeStampString(Context context, long when) {
        // Today's entries show only the time; any other day shows the date with abbreviated names.
        int flags = DateUtils.isToday(when) ? DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
        return DateUtils.formatDateTime(context, when, flags);
    }
}
