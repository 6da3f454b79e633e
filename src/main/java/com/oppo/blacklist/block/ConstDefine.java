/*
 * Shared string and index constants for the blacklist block code: broadcast action names, intent
 * extra keys, and column projections for the config, blacklist and phone queries, each followed by
 * its index constants. The index constants are positions in their projection arrays, so reordering
 * or inserting a column in an array means updating the matching indexes.
 */
package com.oppo.blacklist.block;

public abstract class ConstDefine {
    /**
     * blacklist update action
     * */
    public static final String ACTION_SMS_BLACKLIST = "com.oppo.blaklist.action.sms_blacklist_manager";
    /**
     * Phone counterpart of the SMS action above; the two MARK_ actions below follow the same SMS
     * and phone split.
     */
    public static final String ACTION_PHONE_BLACKLIST = "com.oppo.blaklist.action.phone_blacklist_manager";
    public static final String MARK_ACTION_SMS_BLACKLIST = "com.oppo.blaklist.action.sms_blacklist_mark";
    public static final String MARK_ACTION_PHONE_BLACKLIST ="com.oppo.blaklist.action.phone_blacklist_mark";
    /**
     * intent extra keys
     * */
    public static final String CALL_BLOCK_INT_EXTRA = "block_call_select_item_position";
    /**
     * Extra keys for the selected list position in the call, SMS and blacklist views, followed by
     * keys for intercepted SMS details; KEY_SMS_SLOTID stores the slot under the plain "sim_id"
     * key.
     */
    public static final String SMS_BLOCK_INT_EXTRA = "block_sms_select_item_position";
    public static final String BLACKLIST_INT_EXTRA = "blacklist_select_item_position";
    public static final String KEY_SMS_INTERCEPT_REASON = "key_sms_intercept_reason";
    public static final String KEY_SMS_SLOTID = "sim_id";
    public static final String KEY_SMS_BODY = "key_sms_body";
    public static final String KEY_OPPO_MESSAGE = "oppo_message";
    public static final String KEY_PHONE_NUMNER = "PHONE_NUMBER";

    /**
     * config table's definition
     * */
    public static final String[] CONFIG_PROJECTION =new String[]{
        "name","value"
    };
    
    /**
     * Positions of "name" and "value" in CONFIG_PROJECTION, in the same order.
     */
    public static final int[] CONFIG_INDEX = new int[]{
        0,
        1,
    };
    /**
     * blacklist table's definition
     * */
    public static final String[] BLACKLIST_PROJECTION = new String[] {
        "_id",
        "name",
        "number",
        "reverse_number",
        "type",
        "phoneid",
        "contactid"
    };

    // indexes used by the BLACKLIST_PROJECTION array, above
    public static final int ID_COLUMN_INDEX = 0;
    /**
     * Each constant is a position in BLACKLIST_PROJECTION; for example NUMBER_COLUMN_INDEX 2 reads
     * "number" and REVERSE_NUMBER_COLUMN_INDEX 3 reads "reverse_number".
     */
    public static final int NAME_COLUMN_INDEX = 1;
    public static final int NUMBER_COLUMN_INDEX = 2;
    public static final int REVERSE_NUMBER_COLUMN_INDEX = 3;
    public static final int TYPE_COLUMN_INDEX = 4;
    public static final int PHONEID_COLUMN_INDEX = 5;
    public static final int CONTACTID_COLUMN_INDEX = 6;

    /**
     * contact item constant value
     * */
    public static final String[] PHONES_PROJECTION = new String[] {
        "_id", /*0*/
        "display_name", /*1*/
        "type",/*2*/
        "label",/*3*/
        "number",/*4*/
        "photo_id",/*5*/
        "_id",/*6*/
        
    };
    
    // indexes used by the PHONES_PROJECTION array, above
    public static final int PERSON_ID_COLUMN_INDEX = 0;
    /**
     * Each constant is a position in PHONES_PROJECTION; for example MATCHED_NUMBER_COLUMN_INDEX 4
     * reads "number" and LABEL_COLUMN_INDEX 3 reads "label".
     */
    public static final int PHONE_NAME_COLUMN_INDEX = 1;
    public static final int PHONE_TYPE_COLUMN_INDEX = 2;
    public static final int LABEL_COLUMN_INDEX = 3;
    public static final int MATCHED_NUMBER_COLUMN_INDEX = 4;
    public static final int PHONE_ID_COLUMN_INDEX = 5;
    public static final int CONTACT_ID_INDEX = 6;

}
