/*
 * Innermost detector of the message chain. It flags a message whose sender is in the blacklist for
 * SMS, or for both SMS and calls, and builds the result through the base class.
 */
package com.oppo.blacklist.detect;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.oppo.blacklist.provider.BlacklistConstDefine;

public class BlacklistMsgDetector extends BaseMsgDetector {
    private static final boolean DEBUG = false;
    private static final String TAG = BlacklistMsgDetector.class
            .getSimpleName();
    private Context mContext;

    public BlacklistMsgDetector(Context context, MsgEntity msgEntry) {
        super(context, msgEntry);
        mContext = context;
    }

    protected DetectResult doDetect() {
        // If an inner detector was set and produced a result, that result is kept; otherwise the
        // blacklist lookup below decides.
        DetectResult result = super.doDetect();
        if (result == null) {
            if (null != mMsg) {
                String number = mMsg.getPhoneNumber();
                boolean blacklist = isInBlackList(number);

                if (blacklist) {
                    result = super.createDetectResult();
                }
            }
        }
        return result;
    }

    private boolean isInBlackList(String number) {
        boolean result = false;
        // The number is appended to the content URI path, and rows are filtered to the SMS-block
        // and block-both types. Any matching row means the sender is blacklisted, and a null
        // cursor means not.
        Uri uri = BlacklistConstDefine.BlacklistTable.BLACKLIST_BLOCK_SMS_AND_CALL_CONTENT_URI;
        uri = Uri.withAppendedPath(uri, number);
        String where = this.getWhere();
        Cursor cursor = mContext.getContentResolver().query(uri, null, where,
                new String[] { String.valueOf(BlacklistConstDefine.BlacklistTable.TYPE_BLACK_SMS), String.valueOf(BlacklistConstDefine.BlacklistTable.TYPE_BLOCK_BOTH) }, null);
        if (null != cursor) {
            int count = cursor.getCount();
            if (!cursor.isClosed())
                cursor.close();

            result = count > 0;
        }
        return result;
    }

    private String getWhere() {
        return "type=? OR type=?";
    }
}
