/*
 * Turns the PDUs of an incoming SMS intent into one MsgEntity. It joins the bodies of a multi-part
 * message in order and takes the sender, subject and time from the first part.
 */
package com.oppo.blacklist.detect;

import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Reads the SMS PDUs of an incoming SMS intent into one MsgEntity.
 */
public class SmsParser implements MsgParser {
    public static String TAG = "SmsParser";

    @Override
    public MsgEntity parse(Intent intent) {
        MsgEntity result = null;
        if (null != intent) {
            try {
                result = packMessage(Telephony.Sms.Intents.getMessagesFromIntent(intent));
            } catch (Exception e) {
                Log.e(TAG, "Unexpected RuntimeException.", e);
            }
        }
        return result;
    }

    public static MsgEntity packMessage(SmsMessage[] msgs) {
        // Without a usable first part there is no sender to report, so the result is null.
        if (msgs == null || msgs.length == 0 || msgs[0] == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage msg : msgs) {
            body.append(msg.getDisplayMessageBody());
        }
        SmsMessage first = msgs[0];
        return MsgEntity.createMsgEntity(first.getDisplayOriginatingAddress(), body.toString(),
                first.getPseudoSubject(), first.getTimestampMillis());
    }
}
