package com.oppo.blacklist.provider;

import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

/**
 * Has only static members and keeps no state.
 */
public final class BlacklistConstDefine {
    /**
     * Every URI below is built on AUTHORITY_URI; AUTHORITY is the same authority as a bare string.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.oppo.provider.blacklist");
    public static final String AUTHORITY = "com.oppo.provider.blacklist";

    /**
     * Subqueries over the whole call log and SMS log tables, sorted by date ascending because no
     * DESC is given, e.g. (SELECT * FROM calls ORDER BY date).
     */
    public static final String TABLE_VIEW_ALL_CALLS_THREAD =
        "(SELECT * FROM " + FirewallLogCall.CALLSLOG_TABLE + " ORDER BY " + FirewallLogCall.DATE + ")";
    public static final String TABLE_VIEW_ALL_SMS_THREAD =
        "(SELECT * FROM " + FirewallLogSms.TABLE_NAME + " ORDER BY " + FirewallLogSms.DATE + ")";

    /**
     * Shared list columns; BaseColumns adds _ID, so each implementing class inherits _ID plus
     * these names.
     */
    public interface ListContents extends BaseColumns{
        public static final String NAME     = "name";             //名称
        public static final String NUMBER   = "number";           //电话号码
        public static final String REVERSE_NUMBER  = "reverse_number";
        public static final String SIMID  =  "simid";    //Sim 卡标识
        public static final String TYPE     = "type";             //电话类型，value为1时，是短信，2是电话,3是全部
        public static final String PHOTOID  = "photoid";          //电话头像
        public static final String CONTACTID = "contactid";       //contact id;
    }

    /**
     * Config rows have NAME and VALUE columns; implementing ConfigDefaultValue makes the CONFIG_*
     * key strings reachable as Config.CONFIG_*.
     */
    public static final class Config implements BaseColumns,ConfigDefaultValue{
        public static final String VALUE = "value";
        public static final String NAME = "name";
        public static final String CONFIG_TABLE = "Config";
        public static final Uri CONFIG_CONTENT_URI =Uri.withAppendedPath(AUTHORITY_URI , CONFIG_TABLE) ;
        public static final long RULE_SMART = 1;
        public static final long RULE_BLACKLIST = 2;
    }

    public static final class BlacklistTable implements ListContents{
        public static final String BLACKLIST_TABLE = "blacklist";
        /**
         * BLACKLIST_CONTENT_URI and BLACKLIST_BLOCK_CONTENT_URI resolve to the same URI,
         * .../blacklist; one is built from a literal and the other from BLACKLIST_TABLE.
         */
        public static final Uri BLACKLIST_CONTENT_URI =Uri.withAppendedPath(AUTHORITY_URI , "blacklist");
        public static final Uri BLACKLIST_BLOCK_CONTENT_URI =Uri.withAppendedPath(AUTHORITY_URI , BLACKLIST_TABLE);
        /**
         * Column order is _id, name, number, reverse_number, type, photoid, contactid; SIMID from
         * ListContents is not included.
         */
        public static final String[] BLACKLIST_PROJECTION = new String[] {
             _ID, NAME, NUMBER, REVERSE_NUMBER, TYPE, PHOTOID, CONTACTID
        };

        public static final String URI_PATH_SMS_AND_CALL_BLOCK = "sms_and_call_block";
        /**
         * Resolves to .../blacklist/sms_and_call_block.
         */
        public static final Uri BLACKLIST_BLOCK_SMS_AND_CALL_CONTENT_URI = Uri.withAppendedPath(
                BLACKLIST_BLOCK_CONTENT_URI, BlacklistTable.URI_PATH_SMS_AND_CALL_BLOCK);

        /**
         * Codes for the TYPE column; 1, 2 and 3 match the codes described on ListContents.TYPE,
         * and 4 adds a further category.
         */
        public static final int TYPE_BLACK_SMS = 1;
        public static final int TYPE_BLACK_PHONE = 2;
        public static final int TYPE_BLOCK_BOTH = 3;
        public static final int TYPE_SECURE = 4;
        public static final String OPPO_QUERY_BLACKLIST_AS_SELECTION = "oppo_query_blacklist_as_selelction";
    }

    public static final class SMSWhitelistTable implements ListContents{
        public static final String SMS_WHITELIST_TABLE = "sms_whitelist";
        /**
         * Redeclares REVERSE_NUMBER with the same value ListContents gives, so either reference
         * yields reverse_number.
         */
        public static final String REVERSE_NUMBER = "reverse_number";
        public static final Uri SMS_WHITELIST_CONTENT_URI =Uri.withAppendedPath(AUTHORITY_URI , SMS_WHITELIST_TABLE);
        /**
         * Unlike BLACKLIST_PROJECTION, this projection has no TYPE column.
         */
        public static final String[] SMS_WHITELIST_PROJECTION = new String[] {
             _ID, NAME, NUMBER, REVERSE_NUMBER, PHOTOID, CONTACTID
        };

        public static final String URI_PATH_NUMBER = "number";
        /**
         * Resolves to .../sms_whitelist/number.
         */
        public static final Uri SMS_WHITELIST_NUMBER_CONTENT_URI = Uri.withAppendedPath(
                SMS_WHITELIST_CONTENT_URI, URI_PATH_NUMBER);

    }

    /**
     * Default SMS whitelist table.
     */
    public static final class DefaultSMSWhitelistTable implements ListContents{
        /**
         * Same shape as SMSWhitelistTable but on default_sms_whitelist; the number URI below
         * resolves to .../default_sms_whitelist/number. No projection is defined here.
         */
        public static final String DEFAULT_SMS_WHITELIST_TABLE = "default_sms_whitelist";
        public static final Uri DEFAULT_SMS_WHITELIST_CONTENT_URI =Uri
            .withAppendedPath(AUTHORITY_URI , DEFAULT_SMS_WHITELIST_TABLE);

        public static final String URI_PATH_NUMBER = "number";
        public static final Uri DEFAULT_SMS_WHITELIST_NUMBER_CONTENT_URI = Uri.withAppendedPath(
            DEFAULT_SMS_WHITELIST_CONTENT_URI, URI_PATH_NUMBER);

    }

    /**
     * PhoneContents
     */
    public static final class PhoneContents{
        /**
         * [0:_id,1:display_name,2:type,3:label,4:number,5:photo_id,6:_id]
         */
        public static final String[] PHONES_PROJECTION = new String[] {
            "_id", // 0
            "display_name", // 1
            "type", // 2
            "label", // 3
            "number", // 4
            "photo_id", // 5
            "_id" // 6
        };

        /**
         * Each index is a position in PHONES_PROJECTION. PHONE_ID_COLUMN_INDEX reads photo_id (5)
         * and CONTACT_ID_INDEX reads the second _id (6), so reordering the array means updating
         * these too.
         */
        public static final int PERSON_ID_COLUMN_INDEX = 0;
        public static final int PHONE_NAME_COLUMN_INDEX = 1;
        public static final int PHONE_TYPE_COLUMN_INDEX = 2;
        public static final int LABEL_COLUMN_INDEX = 3;
        public static final int MATCHED_NUMBER_COLUMN_INDEX = 4;
        public static final int PHONE_ID_COLUMN_INDEX = 5;
        public static final int CONTACT_ID_INDEX = 6;
    }

    /**
     * Config keys.
     */
    protected interface ConfigDefaultValue{
        public static final String CONFIG_NOTIFY_BLOCK = "notify_block_sms_phone";
        public static final String CONFIG_BLOCK_SETTING_SWITCH = "block_setting_switch";
        @Deprecated
        public static final String CONFIG_RULE = "intercept_rule";

        @Deprecated
        public static final String CONFIG_BLOCK_CALL_BEEP_SWITCH = "call_block_beep_switch";
        @Deprecated
        public static final String CONFIG_PHONE_BLACKLIST_NAME = "phone_blacklist_switch";
        @Deprecated
        public static final String CONFIG_SMS_BLACKLIST_NAME = "smsblacklist_switch";


        @Deprecated
        public static final String CONFIG_NOTIFY_WEBSITE = "notify_website";
    }

    /**
     * Call log table; it inherits NUMBER, NAME and TYPE from ListContents, and
     * getViewSingleCallsThread matches on NUMBER.
     */
    public static final class FirewallLogCall implements ListContents{
        public static final String CALLSLOG_TABLE = "calls";
        public static final Uri CALLSLOG_CONTENT_URI =Uri.withAppendedPath(AUTHORITY_URI , CALLSLOG_TABLE);
        public static final String DATE = "date";
        public static final String DURNNING = "duration";
        public static final String NEW = "new";
        public static final String NUMBER_TYPE = "number_type";
        public static final String NUMBER_LABEL = "number_label";
        public static final String PHOTO_ID  = "photo_id";
        public static final String URI_PATH_VIEW_ALL_THREAD = "view_all_thread";
        /**
         * Resolves to .../calls/view_all_thread; CONTENT_URI_FILTER_BY_NUMBER below uses the
         * view_single_thread segment instead.
         */
        public static final Uri CONTENT_URI_VIEW_ALL_THREAD = Uri.withAppendedPath(
                CALLSLOG_CONTENT_URI, URI_PATH_VIEW_ALL_THREAD);

        public static final String URI_PATH_VIEW_SINGLE_THREAD = "view_single_thread";
        public static final Uri CONTENT_URI_FILTER_BY_NUMBER = Uri.withAppendedPath(
                CALLSLOG_CONTENT_URI, URI_PATH_VIEW_SINGLE_THREAD);

        /**
         * MIME types in the platform's vnd.android.cursor.item and vnd.android.cursor.dir forms,
         * for one row and for a set of rows.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/fire_wall_log_call";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/fire_wall_log_call";
    }

    /**
     * SMS log table. It implements only BaseColumns, so the sender is in ADDRESS rather than
     * NUMBER, and getViewSingleSmsThread matches on ADDRESS.
     */
    public static final class FirewallLogSms implements BaseColumns{
        public static final String TABLE_NAME = "fire_wall_log_sms";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI , TABLE_NAME);
        public static final String ADDRESS = "address";
        public static final String BODY = "body";
        public static final String DATE = "date";
        public static final String READ = "read";
        public static final String TYPE = "type";

        /****** add field for blocked log info ******/
        public static final String SIMID = "simid";
        public static final String FIREWALL_LOG_DESC = "firewall_log_description";
        public static final String FIREWALL_LOG_TIME = "firewall_log_time";
        public static final String NAME = "name";
        public static final String PHOTO_ID  = "photo_id";
        public static final String SUBJECT = "subject";

        // Thread views
        public static final String URI_PATH_VIEW_ALL_THREAD = "view_all_thread";
        public static final Uri CONTENT_URI_VIEW_ALL_THREAD = Uri.withAppendedPath(
                CONTENT_URI, URI_PATH_VIEW_ALL_THREAD);
        public static final String URI_PATH_VIEW_SINGLE_THREAD = "view_single_thread";
        public static final Uri CONTENT_URI_VIEW_SINGLE_THREAD = Uri.withAppendedPath(
                CONTENT_URI, URI_PATH_VIEW_SINGLE_THREAD);

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/fire_wall_log_sms";
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/fire_wall_log_sms";
    }

    /**
     * Number marks whose TYPE is LOCAL_MARK, NET_MARK or USER_MARK. CONTENT_URI builds the same
     * .../sogou_user_mark path that the user-mark service queries and deletes from.
     */
    public static final class SogouUserMarkTable implements BaseColumns {
        public static final String TABLE_NAME = "sogou_user_mark";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI , TABLE_NAME);

        public static final String NUMBER            = "number";
        public static final String MARK_CONTENT      = "markcontent";
        public static final String MARK_NUMBER       = "marknumber";
        public static final String TYPE              = "type";

        public static final int LOCAL_MARK = 1;
        public static final int NET_MARK   = 2;
        public static final int USER_MARK  = 3;

    }

    /**
     * Category codes 0 to 3. TYPE_SECURE here is 2 while BlacklistTable.TYPE_SECURE is 4, so the
     * two are not interchangeable.
     */
    public static final class CategorySMS{
        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_DEDUCT_MOMEY = 1;
        public static final int TYPE_SECURE = 2;
        public static final int TYPE_OTHER = 3;
    }

    /**
     * Subquery of blacklist rows whose number matches phoneNumber after any leading +86 is
     * removed. For example, "+86123" gives (SELECT * FROM blacklist WHERE
     * PHONE_NUMBERS_EQUAL(number, '123', 0)). appendEscapedSQLString quotes the number and doubles
     * any single quote in it, so it cannot close the literal early.
     */
    public static String getBlackListTablePhoneLookUp(String phoneNumber){
        String BLACKLIST_PHONELOOKUP =
            "(SELECT * FROM " + BlacklistTable.BLACKLIST_TABLE + " WHERE PHONE_NUMBERS_EQUAL(" +
            BlacklistTable.NUMBER + ", ";
        StringBuilder selection = new StringBuilder(BLACKLIST_PHONELOOKUP);
        DatabaseUtils.appendEscapedSQLString(selection, removeNumberPrefix(phoneNumber));
        // Closes the PHONE_NUMBERS_EQUAL call with a third argument of 0 and then closes the
        // subquery; the whitelist lookups pass 1 instead.
        selection.append(", 0)").append(")");
        return selection.toString();
    }

    /**
     * Same construction as getBlackListTablePhoneLookUp, over sms_whitelist and with 1 as the
     * third PHONE_NUMBERS_EQUAL argument.
     */
    public static String getSmsWhiteListTableNumberLookUp(String phoneNumber){
        String SMS_WHITELIST_NUMBERLOOKUP =
            "(SELECT * FROM " + SMSWhitelistTable.SMS_WHITELIST_TABLE + " WHERE PHONE_NUMBERS_EQUAL(" +
            SMSWhitelistTable.NUMBER + ", ";
        StringBuilder selection = new StringBuilder(SMS_WHITELIST_NUMBERLOOKUP);
        DatabaseUtils.appendEscapedSQLString(selection, removeNumberPrefix(phoneNumber));
        selection.append(", 1)").append(")");
        return selection.toString();
    }

    /**
     * Same as getSmsWhiteListTableNumberLookUp, reading default_sms_whitelist instead.
     */
    public static String getDefaultSmsWhiteListTableNumberLookUp(String phoneNumber){
        String DEFAULT_SMS_WHITELIST_NUMBERLOOKUP =
            "(SELECT * FROM " + DefaultSMSWhitelistTable.DEFAULT_SMS_WHITELIST_TABLE + " WHERE PHONE_NUMBERS_EQUAL(" +
            DefaultSMSWhitelistTable.NUMBER + ", ";
        StringBuilder selection = new StringBuilder(DEFAULT_SMS_WHITELIST_NUMBERLOOKUP);
        DatabaseUtils.appendEscapedSQLString(selection, removeNumberPrefix(phoneNumber));
        selection.append(", 1)").append(")");
        return selection.toString();
    }

    /**
     * Strips one leading +86 and leaves the rest unchanged. "+86123" gives "123", "+86+86123"
     * gives "+86123", and "086123" is untouched. Null and "" come back as given, because
     * TextUtils.isEmpty runs before startsWith.
     */
    public static String removeNumberPrefix(String number) {
        if (!TextUtils.isEmpty(number) && number.startsWith("+86")) {
            number = number.substring("+86".length());
        }
        return number;
    }

    /**
     * Subquery of call log rows matching number. Unlike the list lookups, the number skips
     * removeNumberPrefix, so "+86123" is escaped as '+86123'.
     */
    public static String getViewSingleCallsThread(String number) {
        String TABLE_VIEW_SINGLE_THREAD =
            "(SELECT * FROM " + FirewallLogCall.CALLSLOG_TABLE + " WHERE PHONE_NUMBERS_EQUAL(" +
            FirewallLogCall.NUMBER + ",";
        StringBuilder selection = new StringBuilder(TABLE_VIEW_SINGLE_THREAD);
        DatabaseUtils.appendEscapedSQLString(selection, number);
        selection.append(", 0)").append(")");
        return selection.toString();
    }

    /**
     * Same as getViewSingleCallsThread, over fire_wall_log_sms and matching ADDRESS.
     */
    public static String getViewSingleSmsThread(String number){
        String TABLE_VIEW_SINGLE_THREAD =
            "(SELECT * FROM " + FirewallLogSms.TABLE_NAME + " WHERE PHONE_NUMBERS_EQUAL(" +
            FirewallLogSms.ADDRESS + ",";
        StringBuilder selection = new StringBuilder(TABLE_VIEW_SINGLE_THREAD);
        DatabaseUtils.appendEscapedSQLString(selection, number);
        selection.append(", 0)").append(")");
        return selection.toString();
    }
    public static final String OPPO_ADD_CONTACTS = "oppo.intent.action.OPPO_BLACK_LIST_CONTACTS";
}
