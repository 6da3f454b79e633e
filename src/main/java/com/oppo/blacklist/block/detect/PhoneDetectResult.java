/*
 * Result for a blocked call that, when dealt with, adds a row to the blocked call log and supplies
 * the notification title and intent. It keeps the base isResultIsolated, which returns true, so
 * NotifyListener notifies for every non-null call result.
 */
package com.oppo.blacklist.block.detect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.oppo.blacklistconstants.block.BlacklistConstDefine;

public class PhoneDetectResult extends DetectResult {
    private final Context mContext;
    
    /**
     * Must be set before getTitle or getIntent, which read it without a null check.
     */
    private PhoneEntity mPhoneEntity;

    public PhoneDetectResult(Context context) {
        mContext = context;
    }

    public void setPhoneEntity(PhoneEntity phoneEntry) {
        mPhoneEntity = phoneEntry;
    }
    
    @Override
    public boolean deal(int simId) {
        boolean isDealed = false;
        String callLogNumber = null == mPhoneEntity ? null : mPhoneEntity.getPhoneNumber();

        // A null entity or empty number means nothing is written and deal returns false.
        if (!TextUtils.isEmpty(callLogNumber)) {
            ContentValues callLogValues = new ContentValues(4);
            callLogValues.put ("number", callLogNumber);
            // The log time is when deal runs, not when the call arrived.
            callLogValues.put ("date", System.currentTimeMillis());
            // Blocked calls are logged with zero duration and new set to 0.
            callLogValues.put ("duration", "0") ;
            callLogValues.put ("new", 0);
            callLogValues.put ("simid", simId);
            mContext.getContentResolver().insert(BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI, callLogValues);
            isDealed = true; 
        }
        return isDealed; 

    }

    @Override
    public String getDescribe() {
        return "";
    }

    @Override
    public String getTitle() {
        return mPhoneEntity.getPhoneNumber();
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent("oppo.intent.action.tab_call_notification");
        
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("call.number", mPhoneEntity.getPhoneNumber());
        
        return intent;
    }

}
