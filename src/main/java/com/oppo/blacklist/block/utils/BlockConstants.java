/*
 * Holds shared string keys and intent action names used by the blocking screens and notifications.
 */
package com.oppo.blacklist.block.utils;

public class BlockConstants {
    public static final String SMS_NOTIFICATION_NUMBER = "sms.number";
    public static final String CALL_NOTIFICATION_NUMBER = "call.number";

    /**
     * The private constructor prevents instantiation; only the static members are meant to be
     * used.
     */
    private BlockConstants() {

    }

    /**
     * Intent action strings must match exactly wherever they are sent or filtered.
     */
    public static class Action {
        public static final String ACTION_VIEW_ALL_BLOCK_SMS = "oppo.intent.action.blacklist.view_all_block_sms";
        public static final String ACTION_VIEW_ALL_BLOCK_CALL = "oppo.intent.action.blacklist.view_all_block_call";
        public static final String ACTION_SMS_TAB_NOTIFICATION = "oppo.intent.action.tab_sms_notification";
        public static final String ACTION_CALL_TAB_NOTIFICATION = "oppo.intent.action.tab_call_notification";
    }
}
