/*
 * Builds SQL subquery strings that the provider passes to SQLiteDatabase.query as its table
 * argument. Each one matches a phone number through PHONE_NUMBERS_EQUAL, either against contacts
 * joined with their data rows or against the blacklist table.
 */
package com.oppo.blacklistprovider.privacy;

import android.database.DatabaseUtils;
import android.text.TextUtils;

public class PrivacyConstants {

    public interface Table {
    }

    private interface RawContactsColumns {
        public static final String CONCRETE_ID = "raw_contacts._id";

        public static final String CONCRETE_DISPLAYNAME = "raw_contacts.display_name";

        public static final String CONCRETE_PHOTO = "raw_contacts.photo";
    }

    private interface DataColumns {
        public static final String CONCRETE_ID = "data._id";

        public static final String CONCRETE_RAW_CONTACT_ID = "data.raw_contact_id";
    }

    private interface PhoneColums {
        public static final String CONCRETE_NUMBER = "data.data1";

        public static final String CONCRETE_REVERSE_NUMBER = "data.data10";
    }

    public interface View {
        public static final String VIEW_CONTACT = "( SELECT * FROM raw_contacts LEFT OUTER JOIN data ON( raw_contacts._id=data.raw_contact_id) )";

        /**
         * Ends inside the PHONE_NUMBERS_EQUAL call; getPhoneLookupTable appends the quoted number
         * and the closing parentheses, and BLACKLIST_PHONELOOKUP is completed the same way.
         */
        public static final String PHONE_LOOK_UP = "(SELECT raw_contacts._id AS _id, raw_contacts.display_name AS display_name, raw_contacts.photo AS photo, data.data1 AS number, data.data10 AS reverse_number FROM raw_contacts LEFT OUTER JOIN data ON(raw_contacts._id=data.raw_contact_id) WHERE PHONE_NUMBERS_EQUAL(number,";

        public static final String BLACKLIST_PHONELOOKUP = "(SELECT * FROM blacklist WHERE PHONE_NUMBERS_EQUAL(number, ";

    }

    /**
     * For 123 the result is the view text followed by '123', 0)), which closes first the function
     * call and then the subquery; appendEscapedSQLString wraps the number in single quotes and
     * doubles any quote inside it.
     */
    public static String getPhoneLookupTable(String number) {
        StringBuilder sb = new StringBuilder();
        sb.append(View.PHONE_LOOK_UP);
        DatabaseUtils.appendEscapedSQLString(sb, number);
        sb.append(", 0)");
        sb.append(")");
        return sb.toString();
    }

    /**
     * Builds the same kind of expression as getPhoneLookupTable, but against the blacklist table
     * and with the prefix removed from the number first.
     */
    public static String getBlackListTablePhoneLookUp(String numbr) {
        numbr = removeNumberPrefix(numbr);
        StringBuilder sb = new StringBuilder();
        sb.append(View.BLACKLIST_PHONELOOKUP);
        DatabaseUtils.appendEscapedSQLString(sb, numbr);
        sb.append(", 0)");
        sb.append(")");
        return sb.toString();
    }

    /**
     * Strips a leading +86, so +8612345 becomes 12345; null or empty input and numbers without the
     * prefix come back unchanged.
     */
    public static String removeNumberPrefix(String number) {
        final String prefixa = "+86";
        final int plen = prefixa.length();
        if (TextUtils.isEmpty(number))
            return number;
        if (number.startsWith(prefixa)) {
            return number.substring(plen);
        } else {
            return number;
        }
    }

}
