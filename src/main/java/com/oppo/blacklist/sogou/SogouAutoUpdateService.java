/*
 * Runs one data refresh per start. It marks an update as running, hands the provider update to a
 * background task, and broadcasts completion so SogouAutoUpdateReceiver arms the next weekly
 * alarm. The updated preference stays true until the task's finally block clears it, which blocks
 * the receiver's connectivity path from starting another run. lastUpdateTime advances only when
 * the provider reports success.
 */
package com.oppo.blacklist.sogou;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

public class SogouAutoUpdateService extends Service {
    private static final String TAG = "SogouAutoUpdateService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The alarm is cancelled on every start. With a null intent no completion broadcast goes out,
     * so nothing re-arms it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(null != intent){
            startUpdateSogou();
        }
        AlarmManager am = (AlarmManager)(getSystemService(Context.ALARM_SERVICE));
        Intent alarmIntent = new Intent();
        alarmIntent.setAction(SogouAutoUpdateReceiver.ACTION_AUTO_UPDATE_ALARM);
        // Built like the receiver's (action only, requestCode 0, flags 0), so cancel matches the
        // receiver's alarm.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
        if(pi!=null){
            am.cancel(pi);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 有可用网络时启动更新
     */
    private void startUpdateSogou() {
        Log.i(TAG, "startUpdateSogou...");
        //更新任务只有运行的时候才会将updated置为true，其余时候置为false或者不用置为false
        SogouAutoUpdateUtils.setUpdated(this, false);
        // With no network (-1) the flag stays false and no task runs. The completion broadcast
        // below still goes out, so the next alarm is still scheduled.
        if(SogouAutoUpdateUtils.getAvailableNetType(this)!=-1){
            SogouAutoUpdateUtils.setUpdated(this, true);
            // 启动UpdateTask
            new UpdateSogouTask().execute();
        }
        //发送完成广播，以注册下一次定时器
        Intent intent = new Intent(SogouAutoUpdateReceiver.ACTION_AUTO_UPDATE_COMPLETE);
        sendBroadcast(intent);
    }

    /**
     * 更新搜狗
     *
     */
    private class UpdateSogouTask extends AsyncTask<Long, Void, Long> {

        @Override
        protected Long doInBackground(Long... params) {
            try {
                Uri uri = Uri.parse("content://com.oppo.provider.blacklist/sogou");
                // The provider update on this path gets no values or selection. Only a return of
                // exactly 1 counts as success; any other count leaves lastUpdateTime as it was, so
                // the interval checks keep allowing a retry.
                int sucess = SogouAutoUpdateService.this.getContentResolver().update(uri, null, null, null);
                Log.i(TAG,"UpdateSogouDatabase sucess = "+sucess);
                if(sucess==1){
                    SogouAutoUpdateUtils.setLastUpdateTime(SogouAutoUpdateService.this, System.currentTimeMillis());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                // Cleared in every outcome of the task, whether the update succeeded, returned
                // another count or threw.
                SogouAutoUpdateUtils.setUpdated(SogouAutoUpdateService.this, false);
            }
            return null;
        }

    }

}
