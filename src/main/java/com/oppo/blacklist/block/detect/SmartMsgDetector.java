/*
 * Decides whether an incoming SMS should be blocked by adding its own checks after the base
 * detector's. When the base check gives no result, a message with an empty body, or from a number
 * that matches a contact, is let through. A number found in the blacklist content URI with type 2
 * or 3 is blocked. Otherwise the body goes to the HmtSdkManager spam check, but only while the
 * "block_setting_switch" config is on. The SDK is initialised in the constructor, so it is ready
 * before doDetect can run.
 */
package com.oppo.blacklist.block.detect;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.oppo.blacklist.block.widget.SmsBlockLogView;
import com.oppo.blacklist.config.ConfigUtils;
import com.oppo.blacklistconstants.block.BlacklistConstDefine;
import com.evrovan.hmt.sdk.manager.HmtSdkManager;

import java.util.ArrayList;

public class SmartMsgDetector extends BaseMsgDetector {
    public static final String TAG = "SmartMsgDetector";
    private static final boolean DEBUG = false;
    private Context mContext;

    public SmartMsgDetector(Context context, MsgEntity msg) {
        super(context, msg);
        mContext = context;
        // Runs once for each detector instance, before checkChargeSMS can call isSpam on the same
        // singleton.
        HmtSdkManager.getInstance().init(context);
    }

    @Override
    protected DetectResult doDetect() {
        // A non-null base result is returned unchanged; every check below runs only when the base
        // class found nothing.
        DetectResult result = super.doDetect();
        if (result == null) {
            if (mMsg == null || TextUtils.isEmpty(mMsg.body)) {
                return null;
            }

            String number = mMsg.getPhoneNumber();
            // Contacts are checked before the blacklist, so a number that is both a contact and
            // blacklisted is let through.
            if (isInContacts(number)) {
                return null;
            }

            if (isInBlackList(number)) {
                return createDetectResult();
            }

            // Short-circuit order: when the switch is off, the SDK spam check is never called.
            if (isBlockOpened(mContext) && checkChargeSMS()) {
                return createDetectResult();
            }
            return null;
        }
        return result;
    }

    private boolean isInContacts(String number) {
        // Both branches overwrite this value: the result is true only when the lookup returns at
        // least one row, and a null cursor counts as not found.
        boolean found = true;
        Cursor cursor = mContext.getContentResolver().query(
                Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(number)),
                SmsBlockLogView.PHONES_PROJECTION,
                null,
                null,
                null);
        if (cursor != null) {
            found = cursor.moveToFirst();
            cursor.close();
        } else {
            found = false;
        }
        return found;
    }

    private boolean isInBlackList(String number) {
        String[] args = new String[2];

        // These two values fill the two placeholders in getWhere(), so a row of either type
        // matches.
        args[0] = String.valueOf(2);

        args[1] = String.valueOf(3);

        // The number is appended as a path segment, and the provider selects rows for that number.
        Uri uri = Uri.withAppendedPath(BlacklistConstDefine.BlacklistTable.BLACKLIST_BLOCK_SMS_AND_CALL_CONTENT_URI,
                number);
        Cursor cursor = mContext.getContentResolver().query(uri, null, getWhere(), args, null);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            Log.d(TAG, "isInBlackList(), count = " + count);
            if (!cursor.isClosed()) {
                cursor.close();
            }
            // Any number of matching rows above zero means blacklisted; a null cursor falls
            // through to false.
            return (count > 0);
        }
        return false;
    }

    private String getWhere() {
        return "type=? OR type=?";
    }

    /**
     * Any exception while reading the switch leaves the result false, which treats blocking as
     * off.
     */
    public boolean isBlockOpened(Context context) {
        boolean result = false;
        try {
            result = ConfigUtils.getStatus(context, "block_setting_switch");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The trace list is passed to isSpam but never read here; an exception is printed and the
     * message counts as not spam.
     */
    private boolean checkChargeSMS() {
        ArrayList<String> trace = new ArrayList<String>();
        boolean isSpam = false;
        try {
            isSpam = HmtSdkManager.getInstance().isSpam(mMsg.body, trace);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSpam;
    }

}
