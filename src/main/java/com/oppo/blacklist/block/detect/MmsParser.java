/*
 * Turns an intent's raw MMS PDU bytes into a MsgEntity. parse runs getMessagesFromIntent, which
 * parses the data extra and keeps it only if it is a NotificationInd. It then runs packMessage,
 * which takes the sender and content location. Any exception along the way yields null.
 */
package com.oppo.blacklist.block.detect;

import android.content.Intent;
import android.util.Log;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduParser;

import java.io.UnsupportedEncodingException;

/**
 * Mms Parser
 *
 *
 */
public class MmsParser implements MsgParser {
    public static String TAG = "MmsParser";
    
    public MmsParser() {
    }

    @Override
    public MsgEntity parse(Intent intent) {
        if (intent != null) {
            try {
                // Any exception in parsing or packing ends in a logged error and a null result.
                return packMessage(getMessagesFromIntent(intent));
            } catch (Exception t) {
                // We want to catch any exception here since this should rarely
                // happen, if anything goes wrong then just log it.
                Log.e(TAG, "Unexpected RuntimeException.");
            }
        }
        
        return null;
    }

    public static NotificationInd getMessagesFromIntent(Intent intent) {
        byte[] pushData = intent.getByteArrayExtra("data");
        PduParser parser = new PduParser(pushData);// 解析彩信数据
        GenericPdu pdu = null;
        try {
            pdu = parser.parse();
        } catch (RuntimeException e) {
            Log.e(TAG, "Unexpected RuntimeException.");
        }
        // Any PDU type other than NotificationInd gives null.
        if (pdu == null || !(pdu instanceof NotificationInd)) {
            return null;
        }
        else {
            return (NotificationInd) pdu;
        }
    }
    
    public static MsgEntity packMessage(NotificationInd msgPdu) {
        MsgEntity msgEntity = null;
        if (msgPdu != null) {
            // The sender comes from the PDU's encoded From header.
            String from = msgPdu.getFrom().getString();// 发送方号码
            // The content location is stored in the body field, so detectors reading body see the
            // download location, not message text.
            String conLoc = toIsoString(msgPdu.getContentLocation()); // 彩信下载地址
            logd("content: " + conLoc);
            
            // Uses receipt time on this device, not a date from the PDU.
            long date = System.currentTimeMillis();
            msgEntity = MsgEntity.createMsgEntity(from, conLoc, null, date);
        }
        
        return msgEntity;
    }
    
    private static String toIsoString(byte[] bytes) {
        try {
            // ISO-8859-1 maps each byte to one char, so the location bytes come through unchanged.
            // Every Java runtime must support this charset, so the catch does not fire in
            // practice.
            return new String(bytes, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "ISO_8859_1 must be supported!", e);
            return "";
        }
    }
    
    public static void logd(String log) {
        Log.d(TAG, log);
    }
}
