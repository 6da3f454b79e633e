/*
 * Assembles the message detector chain for a block rule, which is either read from configuration
 * or passed in.
 */
package com.oppo.blacklist.detect;

import android.content.Context;

import com.oppo.blacklist.provider.BlacklistConstDefine.Config;
import com.oppo.blacklist.utils.ConfigUtils;

/**
 * 
 *         Create a Detector from Context, MsgEntity
 */
public class DetectorBuilder {

    private DetectorBuilder() {

    }

    public static BaseMsgDetector buildMsgDetector(Context context,
            MsgEntity msgEntry) {
        long rule = ConfigUtils.getBlockRule(context);
        return buildMsgDetector(context, msgEntry, rule);
    }

    public static BaseMsgDetector buildMsgDetector(Context context,
            MsgEntity msgEntry, long rule) {
        // By default the chain is the blacklist detector alone. Under the smart rule it becomes
        // smart, then keyword, then blacklist. Each detector runs its inner one first, so the
        // blacklist lookup is tried before the keyword and smart checks. Only the smart detector's
        // whitelist check runs before all of them.
        BaseMsgDetector detector = null;
        BaseMsgDetector defaultDetector = new BlacklistMsgDetector(context,
                msgEntry);
        detector = defaultDetector;
        // intelligent rule
        if (Config.RULE_SMART == rule) {
            detector = new KeywordMsgDetector(context, msgEntry);
            detector.setDetector(defaultDetector);

            BaseMsgDetector intelligentDetector = new SmartMsgDetector(context,
                    msgEntry);
            intelligentDetector.setDetector(detector);
            detector = intelligentDetector;
        }
        return detector;
    }

}
