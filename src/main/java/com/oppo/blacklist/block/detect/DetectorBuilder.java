/*
 * Builds the message detection chain from the configured block rule.
 */
package com.oppo.blacklist.block.detect;

import android.content.Context;

import com.oppo.blacklist.config.ConfigUtils;

/**
 * 用来创建各类Detector的
 *
 *
 */
public class DetectorBuilder {
    private DetectorBuilder() {
    }

    /**
     * 创建短信拦截检测链
     */
    public static BaseMsgDetector buildMsgDetector(Context context,
            MsgEntity msgEntry) {
        // The rule value is read from app configuration through ConfigUtils.
        long blockRule = ConfigUtils.getBlockRule(context);
        return buildMsgDetector(context, msgEntry, blockRule);
    }

    /**
     * 根据传入的blockrule创建相应的拦截链
     */
    public static BaseMsgDetector buildMsgDetector(Context context,
            MsgEntity headMsgEntity, long blockRule) {
        BaseMsgDetector blackListDetector = new BlacklistMsgDetector(context,
                headMsgEntity);

        BaseMsgDetector d = blackListDetector;
        // Rule 1 gives Smart → Keyword → Blacklist: the returned SmartMsgDetector asks
        // KeywordMsgDetector, which asks BlacklistMsgDetector. Any other rule returns the
        // blacklist detector alone. All links share the same message entity.
        if (1 == blockRule) {
            d = new KeywordMsgDetector(context, headMsgEntity);
            d.setDetector(blackListDetector);

            // Now refers to the keyword detector, so the next detector wraps it instead of the
            // blacklist one.
            blackListDetector = d;
            d = new SmartMsgDetector(context, headMsgEntity);
            d.setDetector(blackListDetector);
        }
        return d;
    }
}
