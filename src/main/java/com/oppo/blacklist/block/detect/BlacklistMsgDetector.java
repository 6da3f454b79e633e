/*
 * Marks a message as blocked when its sender number matches a blacklist entry whose type is 1 or
 * 3. doDetect first lets any wrapped detector answer. It then queries the blacklist provider with
 * the number appended to its URI and returns a result carrying the message, or null.
 */
package com.oppo.blacklist.block.detect;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.oppo.blacklistconstants.block.BlacklistConstDefine;

/**
* 检查短信或者彩信的发送号码是否在黑名单中。
* 如果在黑名单中则返回带有该信息的检测结果，否则返回null
*
*/
public class BlacklistMsgDetector extends BaseMsgDetector {
   private static final boolean DEBUG = true;
   private static final String TAG = BlacklistMsgDetector.class.getSimpleName();
   
   private Context mContext;

   public BlacklistMsgDetector(Context context, MsgEntity msg) {
       super(context, msg);
       mContext = context;
   }

   @Override
   protected DetectResult doDetect() {
       if (DEBUG) Log.d(TAG, "doDetect()----------");
       // A non-null answer from the wrapped detector wins, and the blacklist lookup is skipped.
       DetectResult result = super.doDetect();
       if (result != null) {            
           return result;
       }

       if (mMsg == null) {
           return null;
       }

       String phoneNumber = mMsg.getPhoneNumber();

       if (!isInBlackList(phoneNumber)) {
           return null;
       }
       return super.createDetectResult();
   }

   //将号码和黑名单表中数据比较，返回匹配结果
   private boolean isInBlackList(String phoneNumber) {
       // The number is a path segment, so the provider does the number matching; the selection
       // only filters by type.
       Uri uri = Uri.withAppendedPath(BlacklistConstDefine.BlacklistTable.BLACKLIST_BLOCK_SMS_AND_CALL_CONTENT_URI,
           phoneNumber);

       boolean flag = false;
       Cursor cursor = this.mContext.getContentResolver().query(uri, null,
               getWhere(), new String[] { String.valueOf(1), String.valueOf(3) },
               null);
       if ( null != cursor) {
           int i = cursor.getCount();
           Log.d(TAG, "isInBlackList(), i = " + i);
           if (!cursor.isClosed()) cursor.close();

           // Any matching row counts as a hit; a null cursor counts as no match.
           if (i > 0) {
               flag = true;
           }
       }

       return flag;
   }

   //获取进行黑名单比较时的查询条件
   private String getWhere() {
       // Builds "type=? OR type=?", which isInBlackList binds to 1 and 3.
       StringBuilder sb = new StringBuilder();
       sb.append("type").append("=?")
       .append(" OR ").append("type").append("=?");          
       return sb.toString();
   }
}
