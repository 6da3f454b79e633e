/*
 * Checks an incoming call's number against the blacklist provider. It returns a PhoneDetectResult
 * carrying the call when an entry of type 2 or 3 matches, otherwise null. Unlike the message
 * detectors, it wraps no other detector and forms no chain.
 */
package com.oppo.blacklist.block.detect;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.oppo.blacklistconstants.block.BlacklistConstDefine;

/**
 * 负责从电话中查出中信黑名单匹配的记录。 通过电话号码在黑名单库中搜索。如果有，则表示检测到黑名单，返回DetectResult，否则返回null
 *
 *
 *
 */
public class PhoneDetector extends Detector {
    public final static String TAG = PhoneDetector.class.getSimpleName();        
        
    private final Context mContext;    
    /**
     * Must be non-null, because doDetect reads its number without a check.
     */
    protected final PhoneEntity mInComePhone;

    public PhoneDetector(Context context, PhoneEntity phoneEntry) {
        mContext = context;
        mInComePhone = phoneEntry;
    }

    @Override
    protected DetectResult doDetect() {
        String id = mInComePhone.getPhoneNumber();
        PhoneDetectResult result = null;
        
        Log.d(TAG, "PhoneDetector DetectResult =  " + id);
        // Empty or null numbers skip the query and give a null result.
        if (!TextUtils.isEmpty(id)) {
            if (isInBlackList(id)) {
                Log.d(TAG, "inBlacklist");
                result = new PhoneDetectResult(mContext);
                result.setPhoneEntity(mInComePhone);
            } else {
                Log.d(TAG, "not inBlacklist");
            }
        }

        return result;
    }

    private boolean isInBlackList(String incomingCall) {
        int i = 0;
        // The number is appended to the URI path, so the provider matches it; the selection only
        // filters by type.
        Uri uri = Uri.withAppendedPath(BlacklistConstDefine.BlacklistTable.BLACKLIST_BLOCK_SMS_AND_CALL_CONTENT_URI, incomingCall);
        Cursor cursor = this.mContext.getContentResolver().query(uri, null
                  , getWhere(), new String[] { String.valueOf(2), String.valueOf(3) }, null);

        boolean inBlacklist = false;
        if ( null != cursor) {
            i = cursor.getCount();
            Log.d(TAG, "isInBlackList(), i = " + i);
            if (!cursor.isClosed()) cursor.close();

            // Any count above zero is a hit; a null cursor is treated as not blacklisted.
            if (i > 0) inBlacklist = true;
        }
        return inBlacklist;
    }

    private String getWhere() {
        StringBuilder sb = new StringBuilder();
        sb.append("type").append("=?")
           .append(" OR ").append("type").append("=?");          
        return sb.toString();
    }
}
