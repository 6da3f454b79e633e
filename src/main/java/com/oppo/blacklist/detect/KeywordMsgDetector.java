package com.oppo.blacklist.detect;

import android.content.Context;
import android.text.TextUtils;

public class KeywordMsgDetector extends BaseMsgDetector {
    private static final String TAG = "KeywordMsgDetector";
    private static final boolean DEBUG = false;

    public KeywordMsgDetector(Context context, MsgEntity msgEntry) {
        super(context, msgEntry);
    }

    protected DetectResult doDetect() {
        DetectResult result = super.doDetect();
        if (null == result) { // not done by the detector before
            if (null != mMsg && !TextUtils.isEmpty(mMsg.body)) {
                // no keyword matching is applied to the body
                result = null;
            }
        }
        return result;
    }
}
