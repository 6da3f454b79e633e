/*
 * Posts one block notification when a detection ends with an isolated result. Each such result
 * refreshes the shared pending intent and restarts a one-second delay on a handler. When the delay
 * runs out, the handler builds the notification with the latest intent. A burst of results within
 * one second therefore yields a single notification.
 */
package com.oppo.blacklist.detect;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.oppo.blacklist.R;
import com.oppo.blacklist.utils.BlockUtils;

public class NotifyListener implements IDetectListener {
    private static final boolean DEBUG = false;
    private static final String TAG = "NotifyListener";
    /**
     * Because the id is fixed, each notify call replaces the previous block notification instead
     * of adding another.
     */
    public static final int NOTIFY_ID = 888;
    private static final int SHOW_NOTIFY = 55;

    private Context mContext;
    private PendingIntent mContentIntent;
    /**
     * The handler is bound to the looper of the thread that constructs this listener, and that
     * thread must have one; the notification is built on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (SHOW_NOTIFY == msg.what) {
                long when = System.currentTimeMillis();
                String text = BlockUtils.getBlockNotifyDescribe(mContext);
                String title = mContext.getString(R.string.title_new_block);

                Notification.Builder builder = new Notification.Builder(mContext);
                builder.setSmallIcon(R.drawable.block_notify_small)
                        .setLargeIcon(
                                BitmapFactory.decodeResource(
                                        mContext.getResources(),
                                        R.drawable.ic_block_notify))
                        .setWhen(when)
                        .setContentText(text)
                        .setContentTitle(title)
                        .setContentIntent(mContentIntent);
                builder.setTicker(text);
                Notification notification = builder.getNotification();
                // Auto-cancel removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                NotificationManager service = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                service.notify(NOTIFY_ID, notification);
            }
        }
    };

    public NotifyListener(Context context) {
        mContext = context;
    }

    @Override
    public void onStartDetect() {
    }

    @Override
    public void onEndDetect(DetectResult result) {
        // A null result counts as not isolated. MsgDetectResult becomes isolated only after its
        // deal has succeeded, while PhoneDetectResult is isolated by default.
        boolean isIsolated = result == null ? false : result.isResultIsolated();
        if (isIsolated) {
            Intent intent = result.getIntent();
            // Request code 0 with update-current reuses one pending intent and replaces its extras
            // with those of the newest result.
            mContentIntent = PendingIntent.getActivity(mContext, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            mHandler.removeMessages(SHOW_NOTIFY);
            mHandler.sendEmptyMessageDelayed(SHOW_NOTIFY, 1000);
        }
    }
}
