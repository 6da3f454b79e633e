/*
 * Posts one "new block" notification when the custom notification action arrives; empty or other
 * actions are ignored. Tapping it launches the call-tab activity action.
 */
package com.oppo.blacklist.block;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.oppo.blacklist.R;
import com.oppo.blacklist.utils.BlockUtils;

public class NotificationReceiver extends BroadcastReceiver{
	/**
	 * A fixed id makes each post replace the previous notification instead of stacking.
	 */
	private static final int NOTIFY_ID = 888;
	private PendingIntent mContentIntent;
	private Context mContext;
	private static final String OPPO_ACTION_NOTIFICATION = "oppo.intent.action.OPPO_ACTION_NOTIFICATION";
	private static final int SHOW_NOTIFY = 55;
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("jdoe", "NotificationReceiver");
		String action = intent.getAction();
		mContext = context;
		if (TextUtils.isEmpty(action)) {
			return;
		}
		if (action.equals(OPPO_ACTION_NOTIFICATION)) {
			Log.d("jdoe", "action = " + action);
			Intent localIntent = new Intent(
					"oppo.intent.action.tab_call_notification");
			// FLAG_UPDATE_CURRENT with request code 0 reuses a single PendingIntent across posts,
			// updating its data.
			localIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			mContentIntent = PendingIntent.getActivity(context, 0,
					localIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		       final long when = System.currentTimeMillis();
		       // The same summary string serves as both ticker and body text.
		       final String tickerText = BlockUtils.getBlockNotifyDescribe(mContext);
		       final String contentTitle = mContext.getString(R.string.title_new_block);

		       final Notification.Builder builder = new Notification.Builder(mContext);
		       builder.setSmallIcon(R.drawable.block_notify_small)
		               .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_block_notify))
		               .setWhen(when)
		               .setContentText(tickerText)
		               .setContentTitle(contentTitle)
		               .setContentIntent(mContentIntent);
		       builder.setTicker(tickerText);
		       Notification notification = builder.getNotification();
		       
		       // Auto-cancel removes the notification once the user taps it.
		       notification.flags |= Notification.FLAG_AUTO_CANCEL;
		       NotificationManager nm = (NotificationManager) mContext
		               .getSystemService(Context.NOTIFICATION_SERVICE);
		       nm.notify(NOTIFY_ID, notification);

		       Log.d("jdoe", "Handler end: SHOW_NOTIFY");
		}
	

	}
}
