/*
 * Result for a blocked message. deal writes the message into the firewall SMS log and marks the
 * result isolated, while the title and intent expose the sender's number for a notification.
 * getBlacklistNumber looks up the stored blacklist entry that matches the sender.
 */
package com.oppo.blacklist.detect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.oppo.blacklist.provider.BlacklistConstDefine;

/**
 * 
 * The DetectResult of MsgEntity
 * 
 */
public class MsgDetectResult extends DetectResult {

	private static final String TAG = "MsgDetectResult";
	private static final boolean DEBUG = false;

	private MsgEntity mMsg;
	private final Context mContext;
	/**
	 * False until deal succeeds, so isResultIsolated reports true only after the message has been
	 * logged.
	 */
	private boolean mIsResultIsolated;

	public MsgDetectResult(Context context) {
		mContext = context;
	}

	public void setMessage(MsgEntity msg) {
		mMsg = msg;
	}

	public String getBlacklistNumber(String number) {
		String result = null;
		String where = getWhere();
		Uri uri = BlacklistConstDefine.BlacklistTable.BLACKLIST_BLOCK_SMS_AND_CALL_CONTENT_URI;
		// Uses the same lookup as the detectors' blacklist check: the number is appended to the
		// URI path and rows are limited to the SMS and block-both types. It returns the first
		// row's number column, or null when there is no row or the cursor is null.
		uri = Uri.withAppendedPath(uri, number);
		String[] projection = new String[] { "number" };
		Cursor cursor = mContext.getContentResolver().query(
				uri,
				projection,
				where,
				new String[] { String.valueOf(BlacklistConstDefine.BlacklistTable.TYPE_BLACK_SMS), String.valueOf(BlacklistConstDefine.BlacklistTable.TYPE_BLOCK_BOTH) }, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
			cursor.close();
		}
		return result;
	}

	private String getWhere() {
		return "type=? OR type=?";
	}

	/**
	 * write the msg to the firewall sms log
	 */
	public boolean deal(int simId) {
		boolean result = false;
		if (null != mMsg) {
			String number = mMsg.getPhoneNumber();
			String body = mMsg.body;
			String subject = mMsg.subject;
			ContentValues values = new ContentValues();
			String blackNumber = getBlacklistNumber(number);
			// On a blacklist match, the number is stored as written in the blacklist instead of
			// the incoming one; without a match, the type column is set to 3 instead.
			if (null != blackNumber) {
				number = blackNumber;
			} else {
				values.put("type", 3);
			}

			values.put("address", number);
			values.put("body", body);
			values.put("subject", subject);
			values.put("date", mMsg.date);
			values.put("firewall_log_time",
					System.currentTimeMillis());
			values.put("read", 0);
			values.put("simid", simId);
			mContext.getContentResolver().insert(
					BlacklistConstDefine.FirewallLogSms.CONTENT_URI, values);
			mIsResultIsolated = true;
			result = true;
		}
		return result;
	}

	public boolean isResultIsolated() {
		return mIsResultIsolated;
	}

	@Override
	public String getDescribe() {
		return "";
	}

	@Override
	public String getTitle() {
		// Requires a message to have been set through setMessage, as getIntent does too.
		return mMsg.mPhoneNumber;
	}

	@Override
	public Intent getIntent() {
		Intent intent = new Intent("oppo.intent.action.tab_sms_notification");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

		intent.putExtra("sms.number", mMsg.mPhoneNumber);
		return intent;
	}
}
