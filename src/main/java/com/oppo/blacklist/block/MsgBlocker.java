/*
 * Message-side Blocker. It picks a parser from the broadcast action, parses the intent into a
 * MsgEntity and passes that entity to DetectorBuilder for a message detector. Its switch is the
 * "block_setting_switch" config value.
 */
package com.oppo.blacklist.block;

import android.content.Context;
import android.content.Intent;

import com.oppo.blacklist.detect.Detector;
import com.oppo.blacklist.detect.DetectorBuilder;
import com.oppo.blacklist.detect.MmsParser;
import com.oppo.blacklist.detect.MsgEntity;
import com.oppo.blacklist.detect.MsgParser;
import com.oppo.blacklist.detect.OppoCloudMsgParser;
import com.oppo.blacklist.detect.SmsParser;
import com.oppo.blacklist.utils.ConfigUtils;

public class MsgBlocker implements Blocker {
    private static final String TAG = "MsgBlocker";
    private static final boolean DEBUG = false;

    public static final String NEW_SMS_TO_BLACKLIST = "android.intent.action.NEW_SMS_TO_BLACKLIST";
    public static final String NEW_WAPPUSH_TO_BLACKLIST = "android.intent.action.NEW_WAPPUSH_TO_BLACKLIST";
    public static final String NEW_CLOUD_SMS_TO_BLACKLIST = "android.intent.action.NEW_CLOUD_SMS_TO_BLACKLIST";
	public static final String NEW_CLOUD_WAPPUSH_TO_BLACKLIST = "android.intent.action.NEW_CLOUD_WAPPUSH_TO_BLACKLIST";
    @Override
    public Detector createDetector(Context context, Intent intent) {
        MsgEntity entity = createMsgEntityFromIntent(intent);
        return DetectorBuilder.buildMsgDetector(context, entity);
    }

    /**
     * SMS maps to SmsParser, WAP push to MmsParser, and both cloud actions to OppoCloudMsgParser;
     * any other action leaves parser null.
     */
    private MsgEntity createMsgEntityFromIntent(Intent intent) {
        MsgEntity entity = null;
        MsgParser parser = null;

        String action = intent.getAction();

        if (NEW_SMS_TO_BLACKLIST.equals(action)) {
            parser = new SmsParser();
        } else if (NEW_WAPPUSH_TO_BLACKLIST.equals(action)) {
            parser = new MmsParser();
        } else if (NEW_CLOUD_SMS_TO_BLACKLIST.equals(action) || 
        		NEW_CLOUD_WAPPUSH_TO_BLACKLIST.equals(action)) {
            parser = new OppoCloudMsgParser();
        } 

        // For an unrecognized action the entity stays null, and that null is handed to
        // buildMsgDetector as is.
        if (parser != null) {
            entity = parser.parse(intent);
        }

        return entity;
    }

    @Override
    public boolean isBlockOpened(Context context) {
        // Any exception while reading the config is swallowed and reported as a closed switch.
        boolean result = false;
        try {
            result = ConfigUtils.getStatus(context, "block_setting_switch");
        } catch (Exception e) {
        }
        return result;
    }
}
