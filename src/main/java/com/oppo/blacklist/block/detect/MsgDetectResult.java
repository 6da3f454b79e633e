/*
 * Result for a blocked SMS or MMS that, when dealt with, writes the message into the blocked SMS
 * log and marks itself for notification. deal looks up the number as already stored in the
 * blacklist, or else in earlier log rows, and writes the new row with that form. getTitle and
 * getIntent read the attached message and need setMessage to have been called.
 */
package com.oppo.blacklist.block.detect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.oppo.blacklistconstants.block.BlacklistConstDefine;

/**
 * 这里包含被拦截短信的详细信息，如：号码，内容，主题，时间。负责将数据插入到拦截短信记录数据库中去
 *
 */
public class MsgDetectResult extends DetectResult {
   private static final String TAG = "MsgDetectResult";
   private static final boolean DEBUG = true;

   private final Context mContext;

   /**
    * Set only by a successful deal, so results without a message never trigger a notification.
    */
   private boolean mIsResultIsolated;
   private MsgEntity mMsg;

   public MsgDetectResult(Context context) {
       mContext = context;
   }

   public void setMessage(MsgEntity msg) {
       mMsg = msg;
   }

   public String getBlacklistNumber(String number) {
       String blacklistNumber = null;
       Uri uri = Uri.withAppendedPath(
               BlacklistConstDefine.BlacklistTable.BLACKLIST_BLOCK_SMS_AND_CALL_CONTENT_URI, number);
       String strWhereBlackList = "type" + "=?" + " OR " + "type" + "=?";
       String selectionArgs[] = null;
       
       // Queries the blacklist by number with type 1 or 3 and returns the first row's number
       // column. If the provider returns no cursor, the method returns null without the log
       // fallback.
       Cursor cursor = mContext.getContentResolver().query(uri, 
                                                           new String[] {"number"}, 
                                                           strWhereBlackList, 
                                                           new String[] { String.valueOf(1), String.valueOf(3) }, 
                                                           null);
       if ( null != cursor) {
           if(cursor.moveToFirst()){
               blacklistNumber = cursor.getString(0);
           } else {          
               if (DEBUG) Log.d(TAG, "getBlacklistNumber frome keyword");
               // Matches log addresses through Android's PHONE_NUMBERS_EQUAL SQL function rather
               // than exact text, so an earlier log row's form of the same number can be reused.
               strWhereBlackList = "PHONE_NUMBERS_EQUAL(" + "address" + ",?, 0)";
               selectionArgs = new String[] { number };
               
               Cursor smsLogCursor = mContext.getContentResolver().query(BlacklistConstDefine.FirewallLogSms.CONTENT_URI, 
                                                                     new String[] { "address" }, 
                                                                     strWhereBlackList, 
                                                                     selectionArgs, 
                                                                     null);
               if(null != smsLogCursor) {
                   if (smsLogCursor.moveToFirst()) blacklistNumber = smsLogCursor.getString(0);
                   smsLogCursor.close();
               }
           }
           // The log cursor is closed inside the branch; this line closes the blacklist cursor on
           // both paths.
           cursor.close(); 
       }
       return blacklistNumber;
   }

   @Override
   public boolean deal(int simId) {
       boolean isDealed = false;
       
       if (DEBUG) Log.d(TAG, "deal----------------");
       
       if (mMsg == null) {
           if (DEBUG) Log.d(TAG, "Empty detect result, msg is null, we won't steal the msg to firewall db.");
       } else {
           String number = mMsg.getPhoneNumber();
           String body = mMsg.body;
           String subject = mMsg.subject;
           if (DEBUG) Log.d(TAG, "deal(), number = " + number);
           if (DEBUG) Log.d(TAG, "deal(), body = " + body);
           if (DEBUG) Log.d(TAG, "deal(), subject = " + subject);
           
           ContentValues msgValues = new ContentValues();
           // The stored address prefers the form found in the blacklist or log over the raw
           // incoming number, which is used only when both lookups find nothing.
           String blacklistNumber = getBlacklistNumber(number);
           if(blacklistNumber != null) {
               if (DEBUG) Log.d(TAG, "get number from blacklist" + blacklistNumber);
               msgValues.put("address", blacklistNumber);
           } else {
               msgValues.put("address", number);
           }
           
           msgValues.put("body", body);
           msgValues.put("subject", subject);
           // date is the time set by the parser; firewall_log_time is when the row is written.
           msgValues.put("date", mMsg.date);
           msgValues.put("firewall_log_time", System.currentTimeMillis());
           // New log rows start unread.
           msgValues.put("read", 0);
           msgValues.put("simid", simId);
           mContext.getContentResolver().insert(BlacklistConstDefine.FirewallLogSms.CONTENT_URI, msgValues);
           
           // The result becomes isolated only here, so NotifyListener notifies only after a row
           // was inserted.
           mIsResultIsolated = true;
           isDealed = true;
       }
       
       return isDealed;
   }

   @Override
   public boolean isResultIsolated() {
       return mIsResultIsolated;
   }

   @Override
   public String getDescribe() {
       return "";
   }

   @Override
   public String getTitle() {
       // Needs a message set via setMessage; only results from createDetectResult carry one.
       return mMsg.mPhoneNumber;
   }

   @Override
   public Intent getIntent() {
       // Implicit action carrying the sender number in the sms.number extra.
       Intent intent = new Intent("oppo.intent.action.tab_sms_notification");

       intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
       intent.putExtra("sms.number", mMsg.mPhoneNumber);

       return intent;
   }
}
