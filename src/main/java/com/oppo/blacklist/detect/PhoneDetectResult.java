/*
 * Result for a blocked call: deal records the number in the firewall call log, and the title and
 * intent carry that number. It keeps DetectResult's default isolated behaviour, so each such
 * result counts as isolated.
 */
package com.oppo.blacklist.detect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.oppo.blacklist.provider.BlacklistConstDefine;

/**
 * 
 * The DetectResult of PhoneEntity
 * 
 */
public class PhoneDetectResult extends DetectResult {

    private PhoneEntity mPhoneEntity;
    private final Context mContext;

    public PhoneDetectResult(Context context) {
        mContext = context;
    }

    public void setPhoneEntity(PhoneEntity phoneEntry) {
        mPhoneEntity = phoneEntry;
    }

    @Override
    public boolean deal(int simId) {
        boolean result = false;
        String number = null;
        if (null != mPhoneEntity)
            number = mPhoneEntity.getPhoneNumber();

        // Nothing is written, and false is returned, when no entity was set or its number is null
        // or empty.
        if (!TextUtils.isEmpty(number)) {
            ContentValues values = new ContentValues(4);
            values.put("number", number);
            values.put("date", System.currentTimeMillis());

            // The call is logged with a duration of "0", new set to 0, and the current time rather
            // than the call's own time.
            values.put("duration", "0");
            values.put("new", 0);
            values.put("simid", simId);

            mContext.getContentResolver().insert(
                    BlacklistConstDefine.FirewallLogCall.CALLSLOG_CONTENT_URI,
                    values);

            result = true;
        }

        return result;
    }

    @Override
    public String getDescribe() {
        return "";
    }

    @Override
    public String getTitle() {
        // Needs setPhoneEntity to have been called with an entity, as getIntent does too.
        return mPhoneEntity.getPhoneNumber();
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent("oppo.intent.action.tab_call_notification");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("call.number",
                mPhoneEntity.getPhoneNumber());
        return intent;
    }

}
