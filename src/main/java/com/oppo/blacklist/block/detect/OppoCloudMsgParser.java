/*
 * Builds a MsgEntity from the string extras phone_number and body, with no subject and the current
 * time as date; missing extras become null fields.
 */
package com.oppo.blacklist.block.detect;

import android.content.Intent;

/**
 * 云手机转发过来的云手机拦截
 *
 *
 */
public class OppoCloudMsgParser implements MsgParser {
    public static final String MSG_NUMBER = "phone_number";
    public static final String MSG_BODY = "body";

    public OppoCloudMsgParser() {
    }

    @Override
    public MsgEntity parse(Intent intent) {
        String number = intent.getStringExtra(MSG_NUMBER);
        String body = intent.getStringExtra(MSG_BODY);

        return MsgEntity.createMsgEntity(number, body, null, System.currentTimeMillis());
    }
}
