/*
 * Starts background refreshes in response to three broadcasts. On a connectivity change, and only
 * when BlockUtils.checkUpdateStrangers is true, it may start SogouUserMarkService and
 * SogouAutoUpdateService. Each start is gated by a preference flag, the active network type and
 * the time since the last success. The alarm action clears the update flag and checks only the
 * network and the elapsed days. The completion action, sent by the update service, arms that alarm
 * seven days ahead, and all timing state lives in SogouAutoUpdateUtils preferences.
 */
package com.oppo.blacklist.sogou;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.oppo.blacklist.utils.BlockUtils;

public class SogouAutoUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "SogouAutoUpdateReceiver";
    protected static final String ACTION_BOOT = "android.intent.action.BOOT_COMPLETED";
    protected static final String ACTION_AUTO_UPDATE_ALARM = "com.oppo.blacklist.action_sogou_auto_update_receiver";
    protected static final String ACTION_AUTO_UPDATE_COMPLETE = "com.oppo.blacklist.action_sogou_auto_update_complete_receiver";

    /**
     * One day is 24*60*60*1000 = 86,400,000 ms, which fits in an int before widening to long. The
     * interval checks below end in 1000L so the product is a long: 28 days is 2,419,200,000 ms,
     * above Integer.MAX_VALUE (2,147,483,647), while 7 days is 604,800,000 ms.
     */
    protected static final long ONE_DAY_TIME_IN_MILLS = 24 * 60 * 60 * 1000;
    protected static final int WIFI_UPDATE_INTERVAL = 7;//7 days
    protected static final int DATA_UPDATE_INTERVAL = 28;//28 days
    private AlarmManager am;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(null != intent){
            String action = intent.getAction();
            Log.i(TAG, "onReceive = "+action);
            //if BlockSetting toggle is on!,start sogou service
            if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
                    && BlockUtils.checkUpdateStrangers(context)){

                // Math.abs keeps the gap positive even if the clock now reads earlier than the
                // stored time. A stored 0, meaning never synced, makes the gap the whole current
                // time, so the one-day test passes.
                long lastUserMarkUpdateTime = SogouAutoUpdateUtils.getLastUserMarkUpdateTime(context);
                long userMarkDiff = Math.abs(System.currentTimeMillis()-lastUserMarkUpdateTime);
                //start UserMarkUpdate service,
                if(!SogouAutoUpdateUtils.getSogouUserMarkUpdated(context)
                        && SogouAutoUpdateUtils.getAvailableNetType(context)!=-1
                        && userMarkDiff>=ONE_DAY_TIME_IN_MILLS){
                    // Runs only when no user-mark sync is in progress, some network is connected,
                    // and at least 86,400,000 ms have passed since the last synced mark.
                    startUpdateSogouUserMarkService(context);
                }

                long lastUpdateTime = SogouAutoUpdateUtils.getLastUpdateTime(context);
                long diff = Math.abs(System.currentTimeMillis()-lastUpdateTime);
                // Only Wi-Fi or mobile can reach startUpdateService: Wi-Fi allows a refresh after
                // 7 days and mobile after 28. Any other type, or -1, starts nothing. A true
                // updated flag keeps a second run from starting while one is in progress.
                if(SogouAutoUpdateUtils.getAvailableNetType(context)==ConnectivityManager.TYPE_WIFI
                        && !SogouAutoUpdateUtils.getUpdated(context)
                        && diff>=WIFI_UPDATE_INTERVAL*24*60*60*1000L){
                    startUpdateService(context);
                }else if(SogouAutoUpdateUtils.getAvailableNetType(context)==ConnectivityManager.TYPE_MOBILE
                        && !SogouAutoUpdateUtils.getUpdated(context)
                        && diff>=DATA_UPDATE_INTERVAL*24*60*60*1000L){
                    startUpdateService(context);
                }
            }else if(action.equals(ACTION_AUTO_UPDATE_ALARM)){
                //定时触发
                SogouAutoUpdateUtils.setUpdated(context, false);
                // The flag was just cleared and the toggle is not checked, so only network type
                // and elapsed days decide. For example, 10 days after the last success, mobile
                // starts nothing while Wi-Fi would.
                long lastUpdateTime = SogouAutoUpdateUtils.getLastUpdateTime(context);
                long diff = Math.abs(System.currentTimeMillis()-lastUpdateTime);
                if(SogouAutoUpdateUtils.getAvailableNetType(context)==ConnectivityManager.TYPE_WIFI
                        && diff>=WIFI_UPDATE_INTERVAL*24*60*60*1000L){
                    startUpdateService(context);
                }else if(SogouAutoUpdateUtils.getAvailableNetType(context)==ConnectivityManager.TYPE_MOBILE
                        && diff>=DATA_UPDATE_INTERVAL*24*60*60*1000L){
                    startUpdateService(context);
                }
            }else if(action.equals(ACTION_AUTO_UPDATE_COMPLETE)){
                //注册下一次数据库更新定时器
                am = (AlarmManager)(context.getSystemService(Context.ALARM_SERVICE));
                // An action-only Intent with requestCode 0 and flags 0 matches the PendingIntent
                // the update service cancels, so both refer to the same alarm.
                Intent alarmIntent = new Intent();
                alarmIntent.setAction(ACTION_AUTO_UPDATE_ALARM);
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                long current = System.currentTimeMillis();
                long oneWeekLater = current+ONE_DAY_TIME_IN_MILLS*7;
                // Cancelling first leaves at most one pending alarm. It is set 7 × 86,400,000 =
                // 604,800,000 ms ahead with RTC_WAKEUP, which wakes the device.
                am.cancel(pi);
                am.set(AlarmManager.RTC_WAKEUP, oneWeekLater, pi);
            }
        }
    }

    /**
     * Exceptions from startService are printed and dropped; the service never runs, so its flags
     * stay unchanged and a later broadcast can try again.
     */
    private void  startUpdateService(Context mContext){
        try {
            Intent i = new Intent(mContext, SogouAutoUpdateService.class);
            mContext.startService(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as startUpdateService, for the user-mark service.
     */
    private void  startUpdateSogouUserMarkService(Context mContext){
        try {
            Intent i = new Intent(mContext, SogouUserMarkService.class);
            mContext.startService(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
