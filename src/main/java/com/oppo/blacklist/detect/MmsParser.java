/*
 * Turns an incoming MMS push intent into a message entity. The raw PDU bytes in the "data" extra
 * are parsed, and only a notification indication is accepted. Its sender becomes the number, and
 * its content location, read as ISO-8859-1 text, becomes the body. The subject is null and the
 * date is the current time.
 */
package com.oppo.blacklist.detect;

import android.content.Intent;
import android.util.Log;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduParser;

import java.io.UnsupportedEncodingException;

public class MmsParser implements MsgParser {
	private static final boolean DEBUG = false;
	public static String TAG = "MmsParser";

	@Override
	public MsgEntity parse(Intent intent) {
		MsgEntity result = null;
		if (null != intent) {
			// Any exception while unpacking, for example a notification with no sender, is logged
			// and leaves the result null.
			try {
				result = packMessage(getMessagesFromIntent(intent));
			} catch (Exception e) {
				Log.e(TAG, "Unexpected RuntimeException.");
			}
		}

		return result;
	}

	public static NotificationInd getMessagesFromIntent(Intent intent) {
		byte[] data = intent.getByteArrayExtra("data");

		PduParser parser = new PduParser(data, true);

		GenericPdu pdu = null;
		try {
			pdu = parser.parse();
		} catch (RuntimeException e) {
			Log.e(TAG, "Unexpected RuntimeException.");
		}
		// Other PDU types and parse failures give null, which packMessage turns into a null
		// entity.
		if (pdu != null && pdu instanceof NotificationInd) {
			return (NotificationInd) pdu;
		} else {
			return null;
		}
	}

	public static MsgEntity packMessage(NotificationInd mmsCp) {
		MsgEntity mmsMsg = null;
		if (mmsCp != null) {
			String number = mmsCp.getFrom().getString();
			String content = toIsoString(mmsCp.getContentLocation());
			logd("content: " + content);
			long date = System.currentTimeMillis();
			mmsMsg = MsgEntity.createMsgEntity(number, content, null, date);
		}
		return mmsMsg;
	}

	private static String toIsoString(byte[] bytes) {
		try {
			return new String(bytes, "iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "ISO_8859_1 must be supported!", e);
			return "";
		}
	}

	public static void logd(String trace) {
	}

}
