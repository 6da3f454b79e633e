/*
 * Builds SQL subquery strings that BlacklistProvider passes as table arguments, and holds the
 * one-column projection used to read row ids from those views. getPhoneLookupTable appends the
 * escaped number to a prefix ending in "PHONE_NUMBERS_EQUAL(column," and closes both parentheses.
 */
package com.oppo.blacklistprovider.block;

import android.database.DatabaseUtils;

public class BlockTableConstant {

    private BlockTableConstant() {
    }

    public static class FirewallCallTableColumns {
        private static final String TABLE_VIEW_SINGLE_THREAD = "(SELECT * FROM calls WHERE PHONE_NUMBERS_EQUAL(number,";
        public static final String TABLE_VIEW_ALL_THREAD = "(SELECT * FROM calls ORDER BY date)";

        public static String getViewSingleThread(String recipientId) {
            return BlockTableConstant.getPhoneLookupTable(recipientId, TABLE_VIEW_SINGLE_THREAD);
        }
    }

    public static class FirewallSmsTableColumns {
        private static final String TABLE_VIEW_SINGLE_THREAD = "(SELECT * FROM fire_wall_log_sms WHERE PHONE_NUMBERS_EQUAL(address,";
        public static final String TABLE_VIEW_ALL_THREAD = "(SELECT * FROM fire_wall_log_sms ORDER BY date)";

        public static String getViewSingleThread(String recipientId) {
            return BlockTableConstant.getPhoneLookupTable(recipientId, TABLE_VIEW_SINGLE_THREAD);
        }
    }

    /**
     * appendEscapedSQLString quotes the input and doubles inner quotes, e.g. "12'3" with the calls
     * prefix gives "(SELECT * FROM calls WHERE PHONE_NUMBERS_EQUAL(number,'12''3', 0))".
     */
    public static String getPhoneLookupTable(String inputPath, String defaultPath) {
        StringBuilder sb = new StringBuilder(defaultPath);
        DatabaseUtils.appendEscapedSQLString(sb, inputPath);
        sb.append(", 0)").append(")");

        return sb.toString();
    }

    public static interface FirewallSmsTableUpdate {
        /**
         * INDEX_ID 0 is the position of _id in this one-column projection.
         */
        public static final String[] project = {"_id"};
        public static final int INDEX_ID = 0;
    }

    public static interface FirewallCallTableUpdate {
        public static final String[] project = {"_id"};
        public static final int INDEX_ID = 0;
    }

}
