/*
 * Builds a message entity from the number and body string extras of a non-null intent. The subject
 * is null and the date is the current time; a missing extra leaves that field null.
 */
package com.oppo.blacklist.detect;

import android.content.Intent;

public class OppoCloudMsgParser implements MsgParser {
    public static final String MSG_NUMBER = "phone_number";
    public static final String MSG_BODY = "body";

    @Override
    public MsgEntity parse(Intent intent) {
        String number = intent.getStringExtra(MSG_NUMBER);
        String body = intent.getStringExtra(MSG_BODY);
        return MsgEntity.createMsgEntity(number, body, null,
                System.currentTimeMillis());
    }

}
