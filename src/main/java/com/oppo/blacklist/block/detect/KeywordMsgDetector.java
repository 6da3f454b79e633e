/*
 * Message detector for keyword checks whose doDetect currently returns only what the wrapped
 * detector found, or null. containKeyword scans every keyword in the keyword table and reports
 * whether the message body contains any of them as a plain substring.
 */
package com.oppo.blacklist.block.detect;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.oppo.blacklistconstants.block.BlacklistConstDefine;

/**
 * 根据短信关键字进行检测
 *
 */
public class KeywordMsgDetector extends BaseMsgDetector {
    private static final String TAG = "KeywordMsgDetector";
    private static final boolean DEBUG = true;

    public KeywordMsgDetector(Context context, MsgEntity msg) {
        super(context, msg);
    }

    @Override
    protected DetectResult doDetect() {
        if (DEBUG) Log.d(TAG, "doDetect()----------");
        DetectResult result = super.doDetect();
        if (result != null) {
            return result;
        }

        // 关键字检测目前未启用，只返回下一级检测的结果
        return null;
    }

    /**
     * 检测短信内容是否包含拦截关键字表中的关键字
     */
    private boolean containKeyword(MsgEntity msgEntry) {
        // All keywords are loaded, and matching is done in Java, not by the provider.
        final Cursor cursor = mContext.getContentResolver().query(BlacklistConstDefine.FirewallSmsKeywordTable.CONTENT_URI,
            new String[] { "key" }, null, null, null);

        if (null != cursor) {
            while (cursor.moveToNext()) {
                String keyword = cursor.getString(0);
                // Empty keywords are skipped, since indexOf of an empty string is 0 and would
                // match every body.
                if (!TextUtils.isEmpty(keyword)) {
                    // Case-sensitive substring test: body "win a prize" matches keyword "prize" at
                    // index 6. The body must be non-null.
                    int index = msgEntry.body.indexOf(keyword);
                    if (DEBUG) Log.d(TAG, "detect: index = " + index);
                    if (index >= 0) {
                        // Closed here before the early return, since the close below is not
                        // reached on this path.
                        cursor.close();
                        return true;
                    } else {
                        if (DEBUG) Log.d(TAG, "body don't contain the keyword: " + keyword);
                    }
                }
            }
            cursor.close();
        } else {
            if (DEBUG) Log.d(TAG, "containKeyword: cursor is null");
        }

        return false;
    }
}
