/*
 * Shows one status-bar notification, debounced by one second, when a detection ends with an
 * isolated result, and then broadcasts that a new block happened. onEndDetect builds the
 * PendingIntent from the result and schedules the handler, which reads the shared mContentIntent
 * when it fires. A later result within the second replaces both the pending message and the
 * intent.
 */
package com.oppo.blacklist.block.detect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.oppo.blacklist.R;
import com.oppo.blacklist.block.utils.BlockUtils;

public class NotifyListener implements IDetectListener {
    /**
     * Handler message code for showing the notification.
     */
    private static final int SHOW_NOTIFY = 55;
    /**
     * A fixed id, so each notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFY_ID = 888;
    
    private static final String TAG = "NotifyListener";
    private static final boolean DEBUG = true;

    private Context mContext;
    private PendingIntent mContentIntent;

    public NotifyListener(Context context) {
        mContext = context;
    }

    @Override
    public void onStartDetect() {
    }
    
    @Override
    public void onEndDetect(DetectResult result) {
        if (DEBUG) Log.d(TAG, "onEndDetect(), result.getDescribe() = " + ((result == null) ? "null" : result.getDescribe()));
        
        // Null or non-isolated results, such as a MsgDetectResult whose deal inserted nothing,
        // produce no notification.
        if (result != null && result.isResultIsolated()) {
            Intent intent = result.getIntent();
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras with those of the latest result.
            mContentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Remove, then re-post: three results 300 ms apart give one notification, 1000 ms
            // after the last one.
            mHandler.removeMessages(SHOW_NOTIFY);
            mHandler.sendEmptyMessageDelayed(SHOW_NOTIFY, 1000);
        }
    }

    /**
     * Handler() binds to the Looper of the thread that creates this listener, so it must be built
     * on a thread with a Looper, and notifications are posted on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (SHOW_NOTIFY == msg.what) {
                long when = System.currentTimeMillis();
                // The text comes from BlockUtils rather than the result, so it does not depend on
                // which result fired last.
                String describe = BlockUtils.getBlockNotifyDescribe(mContext);
                String titleNewBlock = mContext.getString(R.string.title_new_block);
                
                Notification notification = new Notification(R.drawable.ic_block_notify, describe, when);
                notification.setLatestEventInfo(mContext, titleNewBlock, describe, mContentIntent);
                // The notification is removed when the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                NotificationManager manager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.notify(NOTIFY_ID, notification);
                
                // 发送广播，通知主界面， 有新拦截信息了。
                Intent intentUpdateNewBlock = new Intent();
                {
                    // A broadcast with only an action and no extras, sent after the notification
                    // is posted.
                    intentUpdateNewBlock.setAction("com.oppo.blacklist.newblock.sendBroadcast");
                    mContext.sendBroadcast(intentUpdateNewBlock);
                }
            }
        }
    };
}
