/*
 * Stand-in for the phone maker's android.provider.oppo.CallLog (framework code that cannot be had).
 * Called members only: the column names and addCall, which insert into the platform's call log.
 */
package android.provider.oppo;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public final class CallLog {

    private CallLog() {
    }

    public static final class Calls {
        public static final Uri CONTENT_URI = android.provider.CallLog.Calls.CONTENT_URI;
        public static final String NUMBER = android.provider.CallLog.Calls.NUMBER;
        public static final String DATE = android.provider.CallLog.Calls.DATE;
        public static final String TYPE = android.provider.CallLog.Calls.TYPE;
        public static final String NEW = android.provider.CallLog.Calls.NEW;

        private Calls() {
        }

        /** callerInfo is the maker's caller lookup; the stand-in takes none */
        public static Uri addCall(Object callerInfo, Context context, String number, int presentation,
                int callType, long start, int duration, int simId) {
            ContentValues values = new ContentValues();
            values.put(NUMBER, number);
            values.put(android.provider.CallLog.Calls.NUMBER_PRESENTATION, presentation);
            values.put(TYPE, callType);
            values.put(DATE, start);
            values.put(android.provider.CallLog.Calls.DURATION, duration);
            values.put(NEW, 1);
            values.put(android.provider.CallLog.Calls.PHONE_ACCOUNT_ID, String.valueOf(simId));
            return context.getContentResolver().insert(CONTENT_URI, values);
        }
    }
}
