/*
 * Decides whether an incoming call is blocked. A non-empty number that is not whitelisted and
 * appears in the blacklist for calls, or for both calls and SMS, yields a call result wrapping the
 * entity; every other case yields null. Unlike the message detectors, it has no inner detector.
 */
package com.oppo.blacklist.detect;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.oppo.blacklist.provider.BlacklistConstDefine;
import com.oppo.blacklist.utils.BlockUtils;

public class PhoneDetector extends Detector {

    private static final boolean DEBUG = false;
    public static final String TAG = PhoneDetector.class.getSimpleName();

    private final Context mContext;
    /**
     * Must be non-null, because doDetect reads its number without a check.
     */
    protected final PhoneEntity mInComePhone;

    public PhoneDetector(Context context, PhoneEntity phoneEntry) {
        mContext = context;
        mInComePhone = phoneEntry;
    }

    protected DetectResult doDetect() {
        DetectResult result = null;
        String number = mInComePhone.getPhoneNumber();
        if (!TextUtils.isEmpty(number)) {
            // The whitelist wins, so a number that is in both lists is not blocked.
            if (BlockUtils.isInWhiteList(mContext, number)) {
                Log.i(TAG, "The number is in whitelist ! Not to intercept !");
            } else {
                boolean blacklist = isInBlackList(number);

                if (blacklist) {
                    PhoneDetectResult r = new PhoneDetectResult(mContext);
                    r.setPhoneEntity(mInComePhone);
                    result = r;
                }
            }
        }

        return result;
    }

    private boolean isInBlackList(String number) {
        boolean result = false;
        Uri uri = BlacklistConstDefine.BlacklistTable.BLACKLIST_BLOCK_SMS_AND_CALL_CONTENT_URI;
        // The number is appended to the blacklist URI path, and rows are filtered to the
        // phone-block and block-both types. Any match counts, and a null cursor counts as not
        // listed.
        uri = Uri.withAppendedPath(uri, number);
        String where = this.getWhere();
        Cursor cursor = mContext.getContentResolver().query(uri, null, where,
                new String[] { String.valueOf(BlacklistConstDefine.BlacklistTable.TYPE_BLACK_PHONE), String.valueOf(BlacklistConstDefine.BlacklistTable.TYPE_BLOCK_BOTH) }, null);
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
