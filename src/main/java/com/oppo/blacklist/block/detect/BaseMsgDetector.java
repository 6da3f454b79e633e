/*
 * Base for message detectors that holds the incoming message and its context and can wrap another
 * detector. doDetect asks the wrapped detector first, and subclasses run their own check only when
 * it returns null. Results are built as MsgDetectResult objects, with or without the message
 * attached. A helper checks whether an SMS with the same address and body is already in the
 * blocked SMS log.
 */
package com.oppo.blacklist.block.detect;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.oppo.blacklistconstants.block.BlacklistConstDefine;

/**
 * 负责从短信或者彩信中查出中信黑名单匹配的记录。
 *
 */
public class BaseMsgDetector extends Detector {
    
    private static final String TAG = "BaseMsgDetector";    
    protected final Context mContext;
    /**
     * Inner link of a detection chain. DetectorBuilder nests detectors through setDetector, and
     * only the outermost one is called by the caller.
     */
    private Detector mDetector;
    
    protected final MsgEntity mMsg;

    public BaseMsgDetector(Context context, MsgEntity msg) {
        mContext = context;
        mMsg = msg;
    }

    public void setDetector(Detector detector) {        
        mDetector = detector;
    }    
    
    @Override
    protected DetectResult doDetect() {
        // Returns null when there is no message, no number or no inner detector, which tells
        // subclasses to run their own check.
        if (mMsg == null
                || TextUtils.isEmpty(mMsg.mPhoneNumber)
                || mDetector == null) {
            return null;
        }

        // Calls doDetect rather than detect, so the inner detector's own listener, if any, is not
        // notified; only the outermost detector reports start and end.
        return mDetector.doDetect();
    }

    protected DetectResult createDetectResult() {
        MsgDetectResult result = new MsgDetectResult(mContext);
        result.setMessage(mMsg);

        return result;
    }

    /**
     * Without a message, deal on this result inserts nothing and leaves it non-isolated, so
     * NotifyListener shows no notification for it.
     */
    protected DetectResult createEmptyDetectResult() {
        MsgDetectResult result = new MsgDetectResult(mContext);

        return result;
    }

    protected boolean isDuplicateNotification(Context context,
            MsgEntity msgentity) {
        if (msgentity != null)
            Log.d(TAG, "isDuplicateNotification()--msgentity: " + msgentity);
            
        // A null entity or number counts as a duplicate, so callers treat it as already handled.
        boolean isDuplicateNotification = true;
        if (msgentity == null || msgentity.mPhoneNumber == null) {
            return isDuplicateNotification;
        }
        
        String address = msgentity.mPhoneNumber;
        String body = msgentity.body;
        ContentResolver resolver = context.getContentResolver();
        // Needs an exact match on both address and body in the blocked SMS log; one matching row
        // is enough.
        Cursor c = resolver.query(BlacklistConstDefine.FirewallLogSms.CONTENT_URI,
                new String[] { "_id" }, "address =? " + " AND body =? ",
                new String[] { address, body }, null);
        if (c != null) {
            if (c.getCount() > 0) {
                isDuplicateNotification = true;
            } else
                isDuplicateNotification = false;
            c.close();
        } else {
            // If the provider returns no cursor, the message is treated as new.
            isDuplicateNotification = false;
        }
        return isDuplicateNotification;
    }
    
}
