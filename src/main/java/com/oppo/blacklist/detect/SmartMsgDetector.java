/*
 * Outermost detector of the smart chain. It first lets a whitelisted sender through, then runs the
 * inner keyword and blacklist detectors. Only if they found nothing does it apply its own rules to
 * a message with a body: blacklist, contacts, default SMS whitelist, the block switch, and finally
 * an SDK spam check. Every passing rule leaves the result null, while blocking builds a result
 * through the base class.
 */
package com.oppo.blacklist.detect;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.oppo.blacklist.provider.BlacklistConstDefine;
import com.oppo.blacklist.utils.BlockUtils;
import com.oppo.blacklist.utils.ConfigUtils;
import com.evrovan.hmt.sdk.manager.HmtSdkManager;

import java.util.ArrayList;

/**
 * The message detector, which implements the details of detection
 * 
 */
public class SmartMsgDetector extends BaseMsgDetector {

    public static final String TAG = "SmartMsgDetector";
    private static final boolean DEBUG = false;

    /**
     * Columns requested from the contacts phone lookup; only whether a row exists is used.
     */
    public static final String[] PHONES_PROJECTION = new String[] {
            "_id", "display_name", "type",
            "label", "number", "photo_id"
    };

    private Context mContext;

    public SmartMsgDetector(Context context, MsgEntity msgEntry) {
        super(context, msgEntry);
        mContext = context;
        // The SDK singleton is initialised on every construction, before checkChargeSMS can use
        // it.
        HmtSdkManager.getInstance().init(context);
    }

    protected DetectResult doDetect() {
        DetectResult result = null;
        if (null != mMsg) {
            String number = mMsg.getPhoneNumber();
            // The whitelist check runs before the inner detectors, so this detector returns null
            // for a whitelisted number even if it is blacklisted.
            if (BlockUtils.isInWhiteList(mContext, number)) {
                Log.i(TAG, "The number is in sms whitelist ! Not to intercept !");
            } else {
                result = super.doDetect();
                if (result == null) { // not done by the detector before
                    // An empty body ends detection here with null. The inner detectors, when set,
                    // have already run, and the inner blacklist check does not look at the body.
                    if (null != mMsg && !TextUtils.isEmpty(mMsg.body)) {
                        boolean isNumberInBlackList = isInBlackList(number);
                        if (isNumberInBlackList) {
                            Log.i(TAG,
                                    "The number is in blacklist ! Intercept !");
                            result = super.createDetectResult();
                        } else if (isInContacts(number)) {
                            Log.i(TAG,
                                    "The number is in contact ! Not to intercept !");
                        } else if (BlockUtils.isInDefaultSmsWhiteList(mContext, number)) {
                            Log.i(TAG,
                                    "The number is in default sms whitelist ! Not to intercept !");
                        } else if(!isBlockOpened(mContext)) {
                        } else if (!checkChargeSMS()) {
                        } else {
                            result = super.createDetectResult();
                        }
                    }
                }
            }
        }
        return result;
    }

    private boolean isInContacts(String number) {
        // Every path reassigns this value: a matching row means a contact, while no row or a null
        // cursor means not.
        boolean isExisted = true;
        Cursor phonesCursor = mContext.getContentResolver().query(
                Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number)),
                PHONES_PROJECTION,
                null,
                null,
                null);
        if (null != phonesCursor) {
            if (phonesCursor.moveToFirst()) {
                isExisted = true;
            } else {
                isExisted = false;
            }
            phonesCursor.close();
        } else {
            isExisted = false;
        }
        return isExisted;
    }

    private boolean isInBlackList(String number) {
        boolean result = false;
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

    public boolean isBlockOpened(Context context) {
        boolean blockOpened = false;
        // A failure while reading the switch is treated as off, which lets the message through.
        try {
            blockOpened = ConfigUtils.getStatus(context,
                    "block_setting_switch");
        } catch (Exception e) {
            blockOpened = false;
        }
        return blockOpened;
    }

    private boolean checkChargeSMS() {
        ArrayList<String> trace = new ArrayList<String>();

        boolean result = false;
        try {
            // The trace list is not read after the call, and any exception counts as not spam,
            // which lets the message through.
            result = HmtSdkManager.getInstance().isSpam(mMsg.body, trace);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result) {
            return true;
        }

        return false;
    }
}
