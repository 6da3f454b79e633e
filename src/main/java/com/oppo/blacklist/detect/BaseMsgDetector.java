/*
 * Base for chainable message detectors. Each one may hold an inner detector, and doDetect runs
 * that inner detector first, so a subclass applies its own checks only when the inner one gave no
 * result. Results are built around the shared message. A helper checks the firewall SMS log for an
 * already logged copy of the message.
 */
package com.oppo.blacklist.detect;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.oppo.blacklist.provider.BlacklistConstDefine;

public class BaseMsgDetector extends Detector {
    private static final String TAG = "BaseMsgDetector";
    private static final boolean DEBUG = false;
    protected final Context mContext;
    protected final MsgEntity mMsg;

    /**
     * Inner detector that doDetect consults; when it is null the chain ends here and doDetect
     * returns null.
     */
    private Detector mDetector;

    public BaseMsgDetector(Context context, MsgEntity msgEntry) {
        mContext = context;
        mMsg = msgEntry;
    }

    /**
     * set the default behavior detector
     * 
     * @param detector
     */
    public void setDetector(Detector detector) {
        mDetector = detector;
    }

    protected DetectResult doDetect() {
        DetectResult result = null;
        // With no message, or with an empty number, the inner detector is skipped and null is
        // returned.
        if (null != mMsg && !TextUtils.isEmpty(mMsg.mPhoneNumber)) {
            if (null == mDetector) {
                result = null;
            } else {
                result = mDetector.doDetect();
            }
        }

        return result;
    }

    /**
     * create the default result
     * 
     * @return
     */
    protected DetectResult createDetectResult() {
        // The result carries this detector's message, so its deal can log it and its title and
        // intent can use the sender's number.
        MsgDetectResult result = new MsgDetectResult(mContext);
        result.setMessage(mMsg);

        return result;
    }

    /**
     * get an empty detect result
     * 
     * @return
     */
    protected DetectResult createEmptyDetectResult() {
        // Unlike createDetectResult, no message is attached to this result.
        DetectResult result = new MsgDetectResult(mContext);
        return result;
    }

    protected boolean isDuplicateNotification(Context context, MsgEntity msg) {
        // Starts as true, so a null message or a null number is reported as a duplicate.
        boolean isDuplicateNotification = true;
        if (msg != null && msg.mPhoneNumber != null) {
            final String[] IN_BOX_PROJECTION = new String[] { "_id" };
            final String IN_BOX_WHERE_CLAUSE = "address =? "
                    + " AND " + "body =? ";
            String number = msg.mPhoneNumber;
            String body = msg.body;
            Cursor cursor = context.getContentResolver().query(
                    BlacklistConstDefine.FirewallLogSms.CONTENT_URI,
                    IN_BOX_PROJECTION,
                    IN_BOX_WHERE_CLAUSE,
                    new String[] { number, body }, null);
            // True when the firewall SMS log already holds at least one row with the same address
            // and body, for example a second identical text from the same number; a null cursor
            // gives false.
            if (cursor != null) {
                final int count = cursor.getCount();
                if (count > 0) {
                    isDuplicateNotification = true;
                } else {
                    isDuplicateNotification = false;
                }
                cursor.close();
            } else {
                isDuplicateNotification = false;
            }
        }
        return isDuplicateNotification;
    }

}
